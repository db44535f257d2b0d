/*
 * Holds one page of items together with totals across all pages.
 */
package com.dormerex.gpu.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class DataAndCount<T> {
    private List<T> data;
    private long totalCount;
    private int totalPages;

    /**
     * Null data counts as empty, and totalCount and totalPages are not checked.
     */
    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
