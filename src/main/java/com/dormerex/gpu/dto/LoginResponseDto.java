/*
 * Login result that pairs an issued token with the user's profile.
 */
package com.dormerex.gpu.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
public class LoginResponseDto {
    private String token;
    private ProfileDto profile;
}
