/*
 * Sign-up request in which name, email and password must be non-empty and email must be well
 * formed, while account type, company and industry are optional.
 */
package com.dormerex.gpu.dto;

import com.dormerex.gpu.enums.AccountType;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class RegisterDto {
    @NotEmpty
    private String name;
    @Email
    @NotEmpty(message = "Email should not be empty")
    private String email;
    @NotEmpty(message = "Password should not be empty")
    private String password;
    /**
     * This field is not validated, so it may be null.
     */
    private AccountType accType;
    private String company;
    private String industry;
}
