/*
 * Mutable GPU holder nesting a PriceDto and a SpecificationDto, with an untyped Object alongside.
 */
package com.dormerex.gpu.dto.gpuProvider;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GpuDto {
  private String name;
  private String id;
  private String provider;
  private PriceDto price;
  private SpecificationDto specification;
  private Object original;
}
