/*
 * Gathers region and GPU listings from several provider services and returns them in one REST
 * response. A provider name is parsed into the Providers enum, and a null result selects every
 * provider. Each selected provider's list is appended in a fixed order. Regions are returned along
 * with the distinct set of their countries. GPU lookups can also be narrowed by region.
 */
package com.dormerex.gpu.service.impl;

import com.dormerex.gpu.dto.Response;
import com.dormerex.gpu.dto.gpuProvider.GpuDto;
import com.dormerex.gpu.dto.gpuProvider.RegionDto;
import com.dormerex.gpu.dto.gpuProvider.RegionResponseDto;
import com.dormerex.gpu.enums.Providers;
import com.dormerex.gpu.service.CommonService;
import com.dormerex.gpu.service.GpuProviderService;
import com.dormerex.gpu.service.gpuProvider.CivoService;
import com.dormerex.gpu.service.gpuProvider.DenvrdataService;
import com.dormerex.gpu.service.gpuProvider.HyperStackService;
import com.dormerex.gpu.service.gpuProvider.LatitudeService;
import com.dormerex.gpu.service.gpuProvider.LeaderGpuService;
import com.dormerex.gpu.util.MessageUtils;
import com.dormerex.gpu.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class GpuProviderServiceImpl implements GpuProviderService {

    @Autowired
    HyperStackService hyperStackService;

    @Autowired
    LatitudeService latitudeService;

    @Autowired
    LeaderGpuService leaderGpuService;

    @Autowired
    DenvrdataService denvrdataService;

    @Autowired
    CivoService civoService;

    @Autowired
    CommonService commonService;

    @Override
    public ResponseEntity<Response> getRegionList(String _provider) {

        // A null result from getEnum is treated as a request for all providers.
        Providers provider = Providers.getEnum(_provider);
        List<RegionDto> regionList = new ArrayList<>();

        boolean allProvider = provider == null;

        // allProvider is tested first, so the || short-circuits and provider.equals is never
        // reached when provider is null.
        if (allProvider || provider.equals(Providers.HYPERSTACK)) {
            regionList.addAll(hyperStackService.getRegionList());
        }

        if (allProvider || provider.equals(Providers.CIVO)) {
            regionList.addAll(civoService.getRegionList());
        }

        if (allProvider || provider.equals(Providers.LATITUDE)) {
            regionList.addAll(latitudeService.getRegionList());
        }

        // Only four providers contribute regions; selecting LEADERGPU matches no branch here and
        // yields empty lists.
        if (allProvider || provider.equals(Providers.DENVRDATA)) {
            regionList.addAll(denvrdataService.getRegionList());
        }

        // Collapses duplicate countries, so three regions in two countries give two entries.
        // Collectors.toSet guarantees no particular order.
        Set<String> regions = regionList.stream()
                .map(RegionDto::getCountry)
                .collect(Collectors.toSet());

        return Response.generateRestResponse(
                MessageUtils.message("region.list.success"),
                new RegionResponseDto(regions, regionList),
                HttpStatus.OK);
    }


    @Override
    public ResponseEntity<Response> getGPUList(String _provider, String region) {

        List<GpuDto> gpuList = new ArrayList<>();

        // A blank value or "ALL" in any letter case is passed to every provider service as null.
        if(Utils.isNullOrBlank(region) || region.equalsIgnoreCase("ALL")) {
            region = null;
        }

        Providers provider = Providers.getEnum(_provider);

        boolean allProvider = provider == null;

        // All five providers are queried here, in this order, and the results are concatenated
        // without de-duplication.
        if (allProvider || provider.equals(Providers.HYPERSTACK)) {
            gpuList.addAll(hyperStackService.getGPUs(region));
        }

        if (allProvider || provider.equals(Providers.CIVO)) {
            gpuList.addAll(civoService.getGPUs(region));
        }

        if (allProvider || provider.equals(Providers.LATITUDE)) {
            gpuList.addAll(latitudeService.getGPUs(region));
        }

        if (allProvider || provider.equals(Providers.LEADERGPU)) {
            gpuList.addAll(leaderGpuService.getGPUs(region));
        }

        if (allProvider || provider.equals(Providers.DENVRDATA)) {
            gpuList.addAll(denvrdataService.getGPUs(region));
        }

        return Response.generateRestResponse(
                MessageUtils.message("gpu.list.success"),
                gpuList,
                HttpStatus.OK);
    }
}
