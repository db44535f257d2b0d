/*
 * Extra account details for a social sign-up, and none of its fields are validated.
 */
package com.dormerex.gpu.dto;

import com.dormerex.gpu.enums.AccountType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SocialSignupDto {
    private AccountType accType;
    private String company;
    private String industry;
}
