/*
 * Fetches regions, GPU plans and virtual-machine plans from a provider's API and maps each record
 * in the response's data array into the program's region or GPU DTOs. Each public method builds a
 * URL from the configured base address and sends a GET through callApi, which adds the Accept and
 * Authorization headers. A method returns an empty list when the status is not 200, the body is
 * null or data is missing. Each GPU plan is paired with one region: that region's pricing block
 * feeds getPrice, and the plan's specs block feeds getSpecification. Virtual-machine plans only
 * get id, name and raw JSON, and both plan methods match a requested region by passing each region
 * name through commonService.getCountry.
 */
package com.dormerex.gpu.service.impl.gpuProvider;

import com.dormerex.gpu.config.ApplicationPropertyConfig;
import com.dormerex.gpu.dto.gpuProvider.GpuDto;
import com.dormerex.gpu.dto.gpuProvider.PriceDto;
import com.dormerex.gpu.dto.gpuProvider.RegionDto;
import com.dormerex.gpu.dto.gpuProvider.SpecificationDto;
import com.dormerex.gpu.enums.Providers;
import com.dormerex.gpu.service.ApiService;
import com.dormerex.gpu.service.CommonService;
import com.dormerex.gpu.service.gpuProvider.LatitudeService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class LatitudeServiceImpl implements LatitudeService {

    @Autowired
    ApiService apiService;

    @Autowired
    CommonService commonService;

    /**
     * Sent as the whole Authorization header value in callApi; no scheme prefix is added here.
     */
    private final String API_KEY = ApplicationPropertyConfig.LATITUDE_API_KEY;
     
    @Override
    public List<RegionDto> getRegionList() {
        List<RegionDto> regionList = new ArrayList<>();

        String _url = ApplicationPropertyConfig.LATITUDE_API_URL + "/regions";
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(_url);
        // Asks for one page of Integer.MAX_VALUE (2147483647) entries so that page 1 holds every
        // region; no further pages are requested.
        uriBuilder.queryParam("page[size]", Integer.MAX_VALUE);
        uriBuilder.queryParam("page[number]", 1);
        String url = uriBuilder.toUriString();
        ResponseEntity<String> response = callApi(url, HttpMethod.GET, null);
        if (!(response.getStatusCode() == HttpStatus.OK && response.getBody() != null)) return regionList;
        // A body that is not a JSON object makes getAsJsonObject throw, and the exception leaves
        // this method instead of giving an empty list.
        JsonObject responseBody = JsonParser.parseString(response.getBody()).getAsJsonObject();
        if (!(responseBody != null && responseBody.has("data"))) return regionList;

        JsonArray data = responseBody.getAsJsonArray("data");
        regionList = data.asList().stream().map(JsonElement::getAsJsonObject).map(region -> {
            RegionDto regionDto = new RegionDto();
            regionDto.setProvider(Providers.LATITUDE.name);
            regionDto.setOriginal(region.toString());
            JsonObject attributes = region.getAsJsonObject("attributes");
            JsonObject country = attributes.getAsJsonObject("country");
            // Name and slug come from the nested country object when one exists, else from
            // attributes itself; e.g. attributes {name: "A", slug: "a"} with no country give name
            // "A" and id "a".
            regionDto.setName((country == null ? attributes : country).get("name").getAsString());
            // The country is derived from the display name, the same lookup the plan methods use
            // to match a requested region.
            regionDto.setCountry(commonService.getCountry(regionDto.getName()));
            regionDto.setId((country == null ? attributes : country).get("slug").getAsString());
            return regionDto;
        }).collect(Collectors.toList());
        return regionList;
    }

    @Override
    public List<GpuDto> getGPUs(String region) {
        List<GpuDto> gpuList = new ArrayList<>();

        String _url = ApplicationPropertyConfig.LATITUDE_API_URL + "/plans"; 
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(_url); 
        // Restricts the listing to GPU plans that are in stock; unlike the region call, no page
        // parameters are sent.
        uriBuilder.queryParam("filter[gpu]", true);
        uriBuilder.queryParam("filter[in_stock]", true);
        String url = uriBuilder.toUriString();
        ResponseEntity<String> response = callApi(url, HttpMethod.GET, null);
        if (!(response.getStatusCode() == HttpStatus.OK && response.getBody() != null)) return gpuList;
        JsonObject responseBody = JsonParser.parseString(response.getBody()).getAsJsonObject();
        if (!(responseBody != null && responseBody.has("data"))) return gpuList;

        JsonArray data = responseBody.getAsJsonArray("data");
        gpuList = data.asList().stream().map(JsonElement::getAsJsonObject).map(gpu -> {
            JsonObject attributes = gpu.getAsJsonObject("attributes");
            JsonArray regions = attributes.getAsJsonArray("regions");
            // Plans without any region are returned as null here and dropped by the nonNull filter
            // below.
            if (!(regions != null && !regions.isEmpty())) return null;
            // With no region requested the first listed region is used; otherwise it is the first
            // region whose name maps through getCountry to the requested value, and a plan with no
            // match is dropped. E.g. region "X" keeps a plan only if some region name yields "X".
            JsonElement regionEle = region == null ? regions.get(0) : regions.asList().stream().map(JsonElement::getAsJsonObject)
                .filter(r -> commonService.getCountry(r.get("name").getAsString()).equals(region)).findFirst().orElse(null);
            if (regionEle == null) return null;

            // Carries the plan and its chosen region together into the next map step, because the
            // price comes from that region rather than from the plan.
            JsonObject gpuAndRegion = new JsonObject();
            gpuAndRegion.add("gpu", gpu);
            gpuAndRegion.add("region", regionEle.getAsJsonObject());
            return gpuAndRegion;
        }).filter(Objects::nonNull).map(gpuAndRegion -> {
            JsonObject gpu = gpuAndRegion.getAsJsonObject("gpu");
            JsonObject regionObj = gpuAndRegion.getAsJsonObject("region");
            GpuDto gpuDto = new GpuDto();
            gpuDto.setProvider(Providers.LATITUDE.name);
            gpuDto.setOriginal(gpu.toString());
            gpuDto.setId(gpu.get("id").getAsString());
            gpuDto.setName(gpu.get("attributes").getAsJsonObject().get("name").getAsString());

            SpecificationDto specificationDto = getSpecification(gpu.get("attributes").getAsJsonObject().getAsJsonObject("specs"));
            gpuDto.setSpecification(specificationDto);
            // regionObj is the chosen region element; getPrice reads its pricing member.
            gpuDto.setPrice(getPrice(regionObj));

            return gpuDto; 
        }).collect(Collectors.toList());
        return gpuList;
    }

    @Override
    public List<GpuDto> getVMs(String region) {
        List<GpuDto> gpuList = new ArrayList<>();
        
        // Virtual-machine plans are fetched without filters, and each plan's region list is only
        // checked for a match, not used for price or specs.
        String url = ApplicationPropertyConfig.LATITUDE_API_URL + "/plans/virtual_machines";
        ResponseEntity<String> response = callApi(url, HttpMethod.GET, null);
        if (!(response.getStatusCode() == HttpStatus.OK && response.getBody() != null)) return gpuList;
        JsonObject responseBody = JsonParser.parseString(response.getBody()).getAsJsonObject();
        if (!(responseBody != null && responseBody.has("data"))) return gpuList;

        JsonArray data = responseBody.getAsJsonArray("data");
        gpuList = data.asList().stream().map(JsonElement::getAsJsonObject)
        .filter(gpu -> {
            // No region means every plan is kept; otherwise a plan is kept if any of its regions
            // maps through getCountry to the requested value.
            if (region == null) return true;
            JsonObject attributes = gpu.getAsJsonObject("attributes");
            JsonArray regions = attributes.getAsJsonArray("regions");
            return regions.asList().stream().map(JsonElement::getAsJsonObject)
            .anyMatch(r -> commonService.getCountry(r.get("name").getAsString()).equals(region));
        })
        .map(gpu -> {
            GpuDto gpuDto = new GpuDto();
            gpuDto.setProvider(Providers.LATITUDE.name);
            gpuDto.setOriginal(gpu.toString());
            gpuDto.setId(gpu.get("id").getAsString());
            gpuDto.setName(gpu.get("attributes").getAsJsonObject().get("name").getAsString());
            return gpuDto;
        })
        .collect(Collectors.toList());
        return gpuList;
    }

    /**
     * Builds display strings for CPU, GPU, RAM and disks from the specs object, using "" or 0 for
     * absent fields. Any exception, such as a section that is not an object, stops parsing and
     * returns the DTO with only the sections set before it.
     */
    private SpecificationDto getSpecification (JsonObject specs) {
        SpecificationDto specificationDto = new SpecificationDto();
        try {
            if (specs.has("cpu")) {
                JsonObject cpu = specs.getAsJsonObject("cpu");
                if (!cpu.isEmpty()) {
                    String type = cpu.has("type") ? cpu.get("type").getAsString() : "";
                    double clock = cpu.has("clock") ? cpu.get("clock").getAsDouble() : 0;
                    int cores = cpu.has("cores") ? cpu.get("cores").getAsInt() : 0;
                    int count = cpu.has("count") ? cpu.get("count").getAsInt() : 0;
                    // E.g. type "T", cores 16, clock 2.5 and count 2 give "T, 16 cores @2.50 GHz x
                    // 2".
                    String cpuStr = String.format("%s, %d cores @%.2f GHz x %d", type, cores, clock, count);
                    specificationDto.setCpu(cpuStr);
                }
            }
            
            if (specs.has("gpu")) {
                JsonObject gpu = specs.getAsJsonObject("gpu");
                if (!gpu.isEmpty()) {
                    String type = gpu.has("type") ? gpu.get("type").getAsString() : "";
                    int count = gpu.has("count") ? gpu.get("count").getAsInt() : 0;
                    // E.g. type "T" and count 8 give "T x 8".
                    String gpuStr = String.format("%s x %d", type, count);
                    specificationDto.setGpu(gpuStr);
                }
            }

            if (specs.has("memory")) {
                JsonObject memory = specs.getAsJsonObject("memory");
                if (!memory.isEmpty()) {
                    int total = memory.has("total") ? memory.get("total").getAsInt() : 0;
                    // total is read as an integer and printed as GB, e.g. 256 gives "256 GB".
                    String ramStr = String.format("%d GB", total);
                    specificationDto.setRam(ramStr);
                }
            }
            
            if (specs.has("drives")) {
                JsonArray drives = specs.getAsJsonArray("drives");
                if (!drives.isEmpty()) {
                    List<String> driveDescriptions = new ArrayList<>();
                    for (JsonElement driveElement : drives) {
                        JsonObject drive = driveElement.getAsJsonObject();
                        int count = drive.has("count") ? drive.get("count").getAsInt() : 0;
                        String size = drive.has("size") ? drive.get("size").getAsString() : "";
                        String type = drive.has("type") ? drive.get("type").getAsString() : "";
                        // Each drive becomes "size type x count", e.g. size "480GB", type "SSD",
                        // count 2 give "480GB SSD x 2", and the entries are joined with ", ".
                        driveDescriptions.add(String.format("%s %s x %d", size, type, count));
                    }
                    String diskStr = String.join(", ", driveDescriptions);
                    specificationDto.setDisk(diskStr);
                }
            }
            
        } catch (Exception e) { 
        }  
        
        return specificationDto;
    }

    /**
     * Picks one currency from the region's pricing object: USD if present, otherwise the first key in
     * response order. An empty object makes next() throw, which leaves an empty PriceDto.
     */
    private PriceDto getPrice (JsonObject pricingJson) {
        PriceDto priceDto = new PriceDto();
        
        try {
            JsonObject pricing = pricingJson.getAsJsonObject("pricing");
            
            // Find first available currency (prioritize USD if available)
            JsonObject selectedCurrencyJson = null;
            String currencyCode = null;
            
            if (pricing.has("USD")) {
                selectedCurrencyJson = pricing.getAsJsonObject("USD");
                currencyCode = "USD";
            } else {
                // Get first available currency
                Map.Entry<String, JsonElement> firstEntry = pricing.entrySet().iterator().next();
                selectedCurrencyJson = firstEntry.getValue().getAsJsonObject();
                currencyCode = firstEntry.getKey();
            }
            
            // The currency code is set before any period, so a failure while reading the periods
            // below still leaves it on the DTO.
            priceDto.setCurrency(currencyCode);
            
            // Parse all available pricing periods from the selected currency
            if (selectedCurrencyJson.has("hour")) {
                String hourStr = selectedCurrencyJson.get("hour").getAsString();
                priceDto.setHour(hourStr);
                // Only the hourly figure fills the general price field; a currency with no hour
                // entry leaves price unset while other periods can still be filled.
                priceDto.setPrice(hourStr); // Set as default price
            }
            
            if (selectedCurrencyJson.has("minute")) {
                priceDto.setMinute(selectedCurrencyJson.get("minute").getAsString());
            }
            
            if (selectedCurrencyJson.has("day")) {
                priceDto.setDay(selectedCurrencyJson.get("day").getAsString());
            }
            
            if (selectedCurrencyJson.has("week")) {
                priceDto.setWeek(selectedCurrencyJson.get("week").getAsString());
            }
            
            if (selectedCurrencyJson.has("month")) {
                priceDto.setMonth(selectedCurrencyJson.get("month").getAsString());
            }
            
            if (selectedCurrencyJson.has("year")) {
                priceDto.setYear(selectedCurrencyJson.get("year").getAsString());
            }
        } catch (Exception e) { 
        }
        
        return priceDto;
    }

    /**
     * bodyData is null in every call from this class; apiService.getRequestBodyFromMap converts it
     * before the request.
     */
    private ResponseEntity<String> callApi(String url, HttpMethod method, Map<String, Object> bodyData) {
        // call api
        HttpHeaders headers = new HttpHeaders();
        // Asks for the JSON:API media type, whose top-level data array the parsing above reads.
        headers.set("Accept", "application/vnd.api+json");
        headers.set("Authorization", API_KEY);
        
        MultiValueMap<String, Object> requestBody = apiService.getRequestBodyFromMap(bodyData);
        return apiService.callApi(url, method, headers, requestBody);
    }
    
}
