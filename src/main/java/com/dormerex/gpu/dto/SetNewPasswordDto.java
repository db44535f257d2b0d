/*
 * Sets a new password using a key, and validation rejects a null or empty value in either field.
 */
package com.dormerex.gpu.dto;

import jakarta.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class SetNewPasswordDto {
    @NotEmpty(message = "Key can not be empty")
    private String key;

    @NotEmpty(message = "Password should not be empty")
    private String password;
}
