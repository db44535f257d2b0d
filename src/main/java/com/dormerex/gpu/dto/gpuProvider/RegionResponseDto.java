/*
 * Pairs region strings with RegionDto records and offers only the all-args constructor.
 */
package com.dormerex.gpu.dto.gpuProvider;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class RegionResponseDto {
  /**
   * Set semantics drop duplicate region strings.
   */
  private Set<String> regions;
  private List<RegionDto> regionsData;
}
