/*
 * Paging and filter parameters for list queries, where page defaults to 0 and limit defaults to
 * 10.
 */
package com.dormerex.gpu.dto;

import com.dormerex.gpu.enums.Role;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.domain.PageRequest;

@Setter
@Getter
public class ListRequestDto {
    @NotNull(message = "page can not be null")
    private Integer page = 0;

    @NotNull(message = "limit can not be null")
    private Integer limit = 10;

    private String search;

    private Role role;

    /**
     * Pages count from zero and null values fall back to the defaults, so a null limit with page 2
     * gives size 10 starting at item 20.
     */
    public PageRequest toPageable() {
        return PageRequest.ofSize(limit == null ? 10 : limit).withPage(page == null ? 0 : page);
    }
}
