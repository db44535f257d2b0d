/*
 * Password change request. Both the current and the new password must be non-empty, and no other
 * rule on them is set here.
 */
package com.dormerex.gpu.dto;

import jakarta.validation.constraints.NotEmpty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ChangePasswordDto {
    @NotEmpty(message = "Old password should not be empty")
    private String oldPassword;
    @NotEmpty(message = "New password should not be empty")
    private String newPassword;
}
