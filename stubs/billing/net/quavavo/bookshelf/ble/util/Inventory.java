/* Stand-in for the Play billing helper's inventory (not rebuilt here): the app only names the type. */
package net.quavavo.bookshelf.ble.util;

public class Inventory {
}
