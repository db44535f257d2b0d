/*
 * Profile sent in a login response, covering identity, role, company details, account type, KYC
 * status, billing details and per-functionality access flags.
 */
package com.dormerex.gpu.dto;

import com.dormerex.gpu.enums.AccountType;
import com.dormerex.gpu.enums.Role;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class ProfileDto {
    private String name;
    private String email;
    private Role role;
    private String company;
    private String industry;
    private Date createdDate;
    private AccountType accType;
    /**
     * This is a primitive, so it is never null and is false when unset.
     */
    private boolean kycVerified;
    private BillingDetailsDto billingDetails;
    private List<FunctionalityDto> functionalities;
}
