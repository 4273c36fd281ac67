/*
 * Holds ten String values for one in-app item, each with a plain getter and setter and no
 * validation, parsing or conversion, so every field is null until its setter is called and any
 * text passed in, including null or empty, is kept as given.
 */
package dto;

public class Inapp_DTO {
    private String bookcode;
    private String buy; // 구매여부
    /**
     * Stored as text rather than a number, so any currency symbols, separators or formatting in
     * the value are kept and callers must parse it themselves.
     */
    private String price;
    private String purchase_date;  // 구매일자
    /**
     * The field spelling carries into the accessor names getExprie_date and setExprie_date, so
     * changing it also changes what callers must call.
     */
    private String exprie_date;
    private String email;
    private String list_img_path;
    private String detail_img_path;
    private String inapp_id;
    private String server_id;

    public String getBuy() {
        return buy;
    }

    public void setBuy(String buy) {
        this.buy = buy;
    }

    public String getBookcode() {
        return bookcode;
    }

    public void setBookcode(String bookcode) {
        this.bookcode = bookcode;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPurchase_date() {
        return purchase_date;
    }

    public void setPurchase_date(String purchase_date) {
        this.purchase_date = purchase_date;
    }

    public String getExprie_date() {
        return exprie_date;
    }

    public void setExprie_date(String exprie_date) {
        this.exprie_date = exprie_date;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getList_img_path() {
        return list_img_path;
    }

    public void setList_img_path(String list_img_path) {
        this.list_img_path = list_img_path;
    }

    public String getDetail_img_path() {
        return detail_img_path;
    }

    public void setDetail_img_path(String detail_img_path) {
        this.detail_img_path = detail_img_path;
    }

    public String getInapp_id() {
        return inapp_id;
    }

    public void setInapp_id(String inapp_id) {
        this.inapp_id = inapp_id;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }
}
