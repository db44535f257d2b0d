/*
 * Pairs one functionality with separate read, write and delete flags, and validation rejects a
 * missing functionality.
 */
package com.dormerex.gpu.dto;

import com.dormerex.gpu.enums.Functionality;

import jakarta.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class FunctionalityDto {
    @NotEmpty(message = "Functionality should not be empty")
    private Functionality functionality;
    /**
     * These flags are primitives, so an unset flag is false and never null.
     */
    private boolean read;
    private boolean write;
    private boolean delete;
}
