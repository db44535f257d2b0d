/*
 * Mutable region holder with string country, name, id and provider plus an untyped Object; Lombok
 * generates both constructors.
 */
package com.dormerex.gpu.dto.gpuProvider;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RegionDto {
  private String country;
  private String name;
  private String id;
  private String provider;
  private Object original;

}
