/*
 * Profile change request: the name must be non-empty, while company and industry may be missing.
 */
package com.dormerex.gpu.dto;

import jakarta.validation.constraints.NotEmpty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ChangUserProfileDto {
    @NotEmpty(message = "Name should not be empty")
    private String name;
    private String company;
    private String industry;
}
