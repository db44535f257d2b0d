/*
 * Mutable specification holder whose cpu, ram, disk, ephemeral and gpu fields are free-form
 * strings with no units enforced.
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
public class SpecificationDto {
  private String cpu;
  private String ram;
  private String disk;
  private String ephemeral;
  private String gpu;
}
