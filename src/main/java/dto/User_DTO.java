/*
 * Mutable holder for a user's email, password and name, with no constructor, so each field starts
 * null. Intent_DTO copies just the email from it.
 */
package dto;

public class User_DTO {
    private String email;
    private String password;
    private String name;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setName(String name) {
        this.name = name;
    }
}
