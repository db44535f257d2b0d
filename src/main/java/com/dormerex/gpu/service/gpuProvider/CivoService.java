/*
 * Declares a region listing and a GPU listing for one region, both returned as DTO lists.
 */
package com.dormerex.gpu.service.gpuProvider;

import com.dormerex.gpu.dto.gpuProvider.GpuDto;
import com.dormerex.gpu.dto.gpuProvider.RegionDto;

import java.util.List;

public interface CivoService {
    public List<RegionDto> getRegionList();

    public List<GpuDto> getGPUs(String region);
}
