/*
 * Mutable price holder in which every field, from currency through minute to year, is a String, so
 * no numeric validation happens here.
 */
package com.dormerex.gpu.dto.gpuProvider;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PriceDto {
  private String price;
  private String currency;
  private String minute;
  private String hour;
  private String day;
  private String week;
  private String month;
  private String year;
}
