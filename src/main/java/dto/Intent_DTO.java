/*
 * Serializable copy of only a User_DTO's email, so it can travel in an Intent extra.
 */
package dto;

import java.io.Serializable;

public class Intent_DTO implements Serializable {
    private String email;

    public Intent_DTO(User_DTO dto) {
        this.email = dto.getEmail();
    }

    public String getEmail() {
        return email;
    }
}
