/*
 * Contract with a single GPU lookup per region and no region listing.
 */
package com.dormerex.gpu.service.gpuProvider;

import com.dormerex.gpu.dto.gpuProvider.GpuDto;

import java.util.List;

public interface LeaderGpuService {
    public List<GpuDto> getGPUs(String region);
}
