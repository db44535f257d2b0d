/*
 * Request for a password reset link. The email must be present and well formed.
 */
package com.dormerex.gpu.dto;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotEmpty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ResetLinkDto {
    @Email
    @NotEmpty(message = "Email should not be empty")
    private String email;
}
