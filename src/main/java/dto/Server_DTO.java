/*
 * Mutable holder for four account strings, email, pass, name and phonenum, each with a getter and
 * setter. No constructor is declared, so all four start null, and nothing validates what is
 * stored.
 */
package dto;

public class Server_DTO {
    private String email;
    private String pass;
    private String name;
    private String phonenum;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhonenum() {
        return phonenum;
    }

    public void setPhonenum(String phonenum) {
        this.phonenum = phonenum;
    }
}
