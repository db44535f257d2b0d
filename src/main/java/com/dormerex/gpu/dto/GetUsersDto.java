/*
 * A row of a user listing, built only through the all-arguments constructor because there is no
 * no-args constructor.
 */
package com.dormerex.gpu.dto;

import com.dormerex.gpu.enums.AccountType;
import com.dormerex.gpu.enums.Role;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
public class GetUsersDto {
    private Long id;
    private String name;
    private String email;
    private Role role;
    private AccountType accType;
    private String company;
    private String industry;
    /**
     * These are boxed Booleans, so either flag can be null, unlike ProfileDto.kycVerified.
     */
    private Boolean isVerified;
    private Boolean kycVerified;
}
