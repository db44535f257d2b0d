/*
 * Request body naming a KYC document, where validation rejects a null or empty document name.
 */
package com.dormerex.gpu.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class KycDto {
    @Schema(description = "Document Name")
    @NotEmpty(message = "Document Name should not be empty")
    private String document;
}
