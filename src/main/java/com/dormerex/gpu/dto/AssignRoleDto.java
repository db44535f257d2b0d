/*
 * Carries an id, functionality entries with access flags to set, and a list of functionalities to
 * remove.
 */
package com.dormerex.gpu.dto;

import com.dormerex.gpu.enums.Functionality;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AssignRoleDto {
    @NotEmpty(message = "Id should not be empty")
    private Long id;
    private List<FunctionalityDto> functionalityDto;
    private List<Functionality> removeFunctionality;
}
