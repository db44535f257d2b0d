/*
 * Plain carrier for billing contact and address fields, all optional strings with no validation.
 * It matches the BillingDetail columns except for id and user.
 */
package com.dormerex.gpu.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class BillingDetailsDto {
    private String name;
    private String email;
    private String phone;
    private String company;
    private String vat;
    private String address;
    private String city;
    private String state;
    private String country;
    private String zip;
}
