/*
 * Exercises the GPU catalogue endpoints against fake upstream providers. LocalHosts serves a reply
 * per path, and those replies are set again before each test. The services are expected to merge
 * regions and offers from all providers into one list tagged PROV_01 to PROV_05. They map each
 * provider's fields into common id, name, price and specification strings, leave out entries that
 * are not GPU offers, and treat a provider that fails as empty. Two tests count LocalHosts hits
 * and read the recorded headers. These check that DenvrdataService and LeaderGpuService cache
 * their login tokens and renew them only when they must.
 */
package com.dormerex.gpu;

import com.dormerex.gpu.service.gpuProvider.DenvrdataService;
import com.dormerex.gpu.service.gpuProvider.LeaderGpuService;
import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class GpuProviderTest extends ApiTestBase {

    static final String DENVR_AUTH = "/denvrdata/api/TokenAuth/Authenticate";
    static final String DENVR_REFRESH = "/denvrdata/api/TokenAuth/RefreshToken";
    static final String DENVR_CONFIGS = "/denvrdata/api/v1/servers/virtual/GetConfigurations";
    static final String LEADER_SIGNIN = "/leadergpu/api/v1/users/signin";
    static final String LEADER_PRODUCTS = "/leadergpu/api/v1/users/77/servers/products";

    @Autowired
    LeaderGpuService leaderGpuService;
    @Autowired
    DenvrdataService denvrdataService;

    private String token;

    /**
     * Builds a three-part token whose middle part is unpadded base64url JSON holding only exp. The
     * nanoTime suffix makes each string different, so the tests can tell which token was sent.
     */
    static String jwt(long exp) {
        return "eyJhbGciOiJIUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("{\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8)) + ".sig" + System.nanoTime();
    }

    /**
     * Seconds since the epoch, the unit used by the exp claim.
     */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @BeforeEach
    void providers() throws Exception {
        LocalHosts.start();
        // The services keep provider tokens in fields between requests. Clearing them makes each
        // test start signed out.
        ReflectionTestUtils.setField(leaderGpuService, "authToken", null);
        ReflectionTestUtils.setField(denvrdataService, "accessToken", null);
        ReflectionTestUtils.setField(denvrdataService, "refreshToken", null);
        LocalHosts.reply("/hyperstack/v1/core/regions", 200, "{\"regions\":[{\"name\":\"CANADA-1\"},{\"name\":\"NORWAY-1\"}]}");
        // The third group has an empty gpu name and is expected to be left out, so id 7 never
        // appears.
        LocalHosts.reply("/hyperstack/v1/core/flavors", 200, """
                {"data":[{"gpu":"A100","region_name":"CANADA-1","flavors":[{"id":95,"name":"n3-A100x1","cpu":28,"ram":120,"disk":100,"gpu":"A100","gpu_count":1}]},
                 {"gpu":"H100","region_name":"NORWAY-1","flavors":[{"id":120,"name":"n3-H100x1","cpu":28,"ram":180,"disk":100,"gpu":"H100","gpu_count":1}]},
                 {"gpu":"","region_name":"CANADA-1","flavors":[{"id":7,"name":"cpu-only","cpu":4}]}]}""");
        LocalHosts.reply("/civo/v2/regions", 200, "[{\"code\":\"LON1\",\"country_name\":\"United Kingdom\"},{\"code\":\"NYC1\",\"country_name\":\"United States of America\"}]");
        // Only g4g.small is expected to survive: g3.small has no GPU, and g4g.kube is of the
        // Kubernetes type.
        LocalHosts.reply("/civo/v2/sizes", 200, """
                [{"name":"g4g.small","nice_name":"Small A100","type":"Instance","gpu_count":1},
                 {"name":"g3.small","nice_name":"Small","type":"Instance","gpu_count":0},
                 {"name":"g4g.kube","nice_name":"Kube A100","type":"Kubernetes","gpu_count":1}]""");
        LocalHosts.reply("/latitude/regions", 200, "{\"data\":[{\"attributes\":{\"name\":\"Sao Paulo\",\"slug\":\"sp\",\"country\":{\"name\":\"Brazil\",\"slug\":\"brazil\"}}}]}");
        // plan_none has no regions and is expected to be left out. plan_h100 is priced in
        // different currencies per region.
        LocalHosts.reply("/latitude/plans", 200, """
                {"data":[{"id":"plan_h100","attributes":{"name":"g3.h100","regions":[
                   {"name":"United States","pricing":{"BRL":{"hour":90},"USD":{"hour":17.6,"month":12848}}},
                   {"name":"Canada","pricing":{"EUR":{"hour":16.2}}}],
                  "specs":{"cpu":{"type":"Xeon","clock":2.1,"cores":32,"count":2},"gpu":{"type":"H100","count":8},"memory":{"total":1024},
                           "drives":[{"count":4,"size":"3.8TB","type":"NVME"}]}}},
                 {"id":"plan_none","attributes":{"name":"no.regions","regions":[]}}]}""");
        LocalHosts.reply(LEADER_SIGNIN, 200, "{\"auth_token\":\"lg-token\",\"id\":\"77\"}");
        LocalHosts.reply(LEADER_PRODUCTS, 200, "[{\"id\":\"4090x2\",\"name\":\"2x RTX 4090\",\"currency\":\"EUR\",\"period_type\":\"Hour\",\"price\":\"1.18\"}]");
        // The access token lasts ten minutes and the refresh token an hour, so the ordinary tests
        // never trigger a refresh.
        LocalHosts.reply(DENVR_AUTH, 200, "{\"result\":{\"accessToken\":\"" + jwt(now() + 600) + "\",\"refreshToken\":\"" + jwt(now() + 3600) + "\"}}");
        LocalHosts.reply("/denvrdata/api/v1/clusters/GetAll", 200, "{\"result\":[\"Canada-1\",\"United_States-2\"]}");
        LocalHosts.reply(DENVR_CONFIGS, 200, """
                {"result":{"items":[{"id":"cfg-a100","name":"A100_1x","text_name":"A100 40GB","gpus":1,"vcpus":14,"memory":112,"storage":700,"price":1.1,"clusters":["Canada-1"]},
                 {"id":"cfg-h100","name":"H100_8x","text_name":"H100","gpus":8,"vcpus":200,"memory":940,"storage":6000,"price":19.6,"clusters":["United_States-2"]}]}}""");
        // A user is created only while the field is still unset.
        if (token == null) token = newUserToken(newEmail(), "PERSONAL");
    }

    private String gpus(String query) throws Exception {
        return getWith("/api/gpuProvider/gpus" + query, token).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    @Test
    void regionsAreMergedFromFourProvidersWithTheirCountries() throws Exception {
        // The seven entries are two regions each from PROV_01, PROV_03 and PROV_05 and one from
        // PROV_04; the /leadergpu replies add none. Their countries reduce to five codes, with
        // NYC1's full country name and United_States-2 both becoming US. The PROV_04 entry takes
        // the country slug as its id, and LON1 takes the country name as its name.
        getWith("/api/gpuProvider/regions", token).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.regions", containsInAnyOrder("CA", "NO", "GB", "BR", "US")))
                .andExpect(jsonPath("$.data.regionsData", hasSize(7)))
                .andExpect(jsonPath("$.data.regionsData[?(@.provider == 'PROV_01' && @.id == 'NORWAY-1')].country").value("NO"))
                .andExpect(jsonPath("$.data.regionsData[?(@.provider == 'PROV_03' && @.id == 'LON1')].name").value("United Kingdom"))
                .andExpect(jsonPath("$.data.regionsData[?(@.provider == 'PROV_03' && @.id == 'NYC1')].country").value("US"))
                .andExpect(jsonPath("$.data.regionsData[?(@.provider == 'PROV_04')].id").value("brazil"))
                .andExpect(jsonPath("$.data.regionsData[?(@.provider == 'PROV_05' && @.id == 'United_States-2')].country").value("US"));
        // Each key comes from the ApiTestBase properties and must be sent in that provider's form:
        // an api_key header, a Bearer prefix, or the bare key.
        assertThat(LocalHosts.headers.get("/hyperstack/v1/core/regions").getFirst("api_key")).isEqualTo("hs-key");
        assertThat(LocalHosts.headers.get("/civo/v2/regions").getFirst("Authorization")).isEqualTo("Bearer civo-key");
        assertThat(LocalHosts.headers.get("/latitude/regions").getFirst("Authorization")).isEqualTo("lat-key");

        // provider=PROV_03 narrows both the entries and the country codes to that provider.
        getWith("/api/gpuProvider/regions?provider=PROV_03", token)
                .andExpect(jsonPath("$.data.regionsData[*].provider", everyItem(is("PROV_03"))))
                .andExpect(jsonPath("$.data.regions", containsInAnyOrder("GB", "US")));
    }

    @Test
    void gpusAreMappedFromEveryProvider() throws Exception {
        String body = gpus("");
        // The expected order runs PROV_01, PROV_03, PROV_04, PROV_02, PROV_05, keeping each
        // provider's own order. Ids 7, g3.small, g4g.kube and plan_none are absent.
        assertThat((List<String>) JsonPath.read(body, "$.data[*].id"))
                .containsExactly("95", "120", "g4g.small", "plan_h100", "4090x2", "cfg-a100", "cfg-h100");
        // The GPU name and gpu_count combine into "A100 x 1", and the cpu count into "28 vCPUs".
        assertThat((List<Object>) JsonPath.read(body, "$.data[?(@.id == '95')].specification.gpu")).containsExactly("A100 x 1");
        assertThat((List<Object>) JsonPath.read(body, "$.data[?(@.id == '95')].specification.cpu")).containsExactly("28 vCPUs");
        assertThat((List<Object>) JsonPath.read(body, "$.data[?(@.id == 'g4g.small')].name")).containsExactly("Small A100");
        // With no region filter, plan_h100 shows its USD hourly price 17.6 and monthly price
        // 12848, not the BRL entry.
        assertThat((List<Object>) JsonPath.read(body, "$.data[?(@.id == 'plan_h100')].price.price")).containsExactly("17.6");
        assertThat((List<Object>) JsonPath.read(body, "$.data[?(@.id == 'plan_h100')].price.month")).containsExactly("12848");
        // The CPU text joins type, cores, the clock at two decimals (2.1 becomes 2.10) and the
        // socket count. The disk text joins size, type and drive count.
        assertThat((List<Object>) JsonPath.read(body, "$.data[?(@.id == 'plan_h100')].specification.cpu")).containsExactly("Xeon, 32 cores @2.10 GHz x 2");
        assertThat((List<Object>) JsonPath.read(body, "$.data[?(@.id == 'plan_h100')].specification.disk")).containsExactly("3.8TB NVME x 4");
        // The price string from /leadergpu is kept as given, with its own currency.
        assertThat((List<Object>) JsonPath.read(body, "$.data[?(@.id == '4090x2')].price.hour")).containsExactly("1.18");
        assertThat((List<Object>) JsonPath.read(body, "$.data[?(@.id == '4090x2')].price.currency")).containsExactly("EUR");
        assertThat((List<Object>) JsonPath.read(body, "$.data[?(@.id == 'cfg-h100')].price.hour")).containsExactly("19.6");
        assertThat((List<Object>) JsonPath.read(body, "$.data[?(@.id == 'cfg-h100')].specification.gpu")).containsExactly("H100 x 8");
        assertThat((List<Object>) JsonPath.read(body, "$.data[?(@.id == 'cfg-h100')].provider")).containsExactly("PROV_05");
    }

    @Test
    void regionFilterKeepsOffersInThatCountry() throws Exception {
        String canada = gpus("?region=CA");
        // CA keeps 95 from CANADA-1, plan_h100 through its Canada region and cfg-a100 from
        // Canada-1. PROV_03 entries are left out of this check.
        assertThat((List<String>) JsonPath.read(canada, "$.data[?(@.provider != 'PROV_03')].id")).containsExactly("95", "plan_h100", "cfg-a100");
        // Filtered to Canada, plan_h100 takes that region's EUR price instead of USD.
        assertThat((List<Object>) JsonPath.read(canada, "$.data[?(@.id == 'plan_h100')].price.currency")).containsExactly("EUR");

        List<String> all = JsonPath.read(gpus(""), "$.data[*].id");
        // ALL, lower-case all, an empty region and an unknown provider value each leave the list
        // unfiltered.
        assertThat((List<String>) JsonPath.read(gpus("?region=ALL"), "$.data[*].id")).isEqualTo(all);
        assertThat((List<String>) JsonPath.read(gpus("?region=all&provider=UNKNOWN"), "$.data[*].id")).isEqualTo(all);
        assertThat((List<String>) JsonPath.read(gpus("?region="), "$.data[*].id")).isEqualTo(all);
    }

    @Test
    void aProviderThatFailsGivesAnEmptyList() throws Exception {
        // With both /hyperstack paths answering 500, PROV_01 must give empty lists with status
        // 200, and the merged list must still hold the other providers.
        LocalHosts.reply("/hyperstack/v1/core/regions", 500, "{\"error\":\"down\"}");
        LocalHosts.reply("/hyperstack/v1/core/flavors", 500, "{\"error\":\"down\"}");
        getWith("/api/gpuProvider/regions?provider=PROV_01", token).andExpect(status().isOk()).andExpect(jsonPath("$.data.regionsData", hasSize(0)));
        getWith("/api/gpuProvider/gpus?provider=PROV_01", token).andExpect(status().isOk()).andExpect(jsonPath("$.data", hasSize(0)));
        assertThat((List<String>) JsonPath.read(gpus(""), "$.data[*].provider")).doesNotContain("PROV_01").contains("PROV_05");
    }

    @Test
    void denvrdataReusesItsTokenAndRefreshesItOnceExpired() throws Exception {
        // The access token expires two seconds from now, and the refresh token an hour from now.
        long expiry = now() + 2;
        String first = jwt(expiry);
        String refreshed = jwt(now() + 3600);
        LocalHosts.reply(DENVR_AUTH, 200, "{\"result\":{\"accessToken\":\"" + first + "\",\"refreshToken\":\"" + jwt(now() + 3600) + "\"}}");
        LocalHosts.reply(DENVR_REFRESH, 200, "{\"result\":{\"accessToken\":\"" + refreshed + "\"}}");
        // LocalHosts counts run on across tests, so only the differences from these baselines are
        // checked.
        int auths = LocalHosts.hits(DENVR_AUTH);
        int refreshes = LocalHosts.hits(DENVR_REFRESH);

        gpus("?provider=PROV_05");
        gpus("?provider=PROV_05");
        // Both calls share one sign-in and send the same first token.
        assertThat(LocalHosts.hits(DENVR_AUTH) - auths).isEqualTo(1);
        assertThat(LocalHosts.hits(DENVR_REFRESH) - refreshes).isZero();
        assertThat(LocalHosts.headers.get(DENVR_CONFIGS).getFirst("Authorization")).isEqualTo("Bearer " + first);

        // Waits until the clock passes the exp second, so that the cached token has expired.
        while (System.currentTimeMillis() <= expiry * 1000) {
            Thread.sleep(100);
        }
        gpus("?provider=PROV_05");
        gpus("?provider=PROV_05");
        // After expiry the service calls the refresh endpoint once, makes no new sign-in, and then
        // sends the refreshed token.
        assertThat(LocalHosts.hits(DENVR_AUTH) - auths).isEqualTo(1);
        assertThat(LocalHosts.hits(DENVR_REFRESH) - refreshes).isEqualTo(1);
        assertThat(LocalHosts.headers.get(DENVR_CONFIGS).getFirst("Authorization")).isEqualTo("Bearer " + refreshed);
    }

    @Test
    void leaderGpuSignsInOnceAndAgainWhenItsTokenIsRefused() throws Exception {
        int signins = LocalHosts.hits(LEADER_SIGNIN);
        gpus("?provider=PROV_02");
        String body = gpus("?provider=PROV_02");
        // Two calls lead to a single sign-in, and its token is sent in the X-AUTH-TOKEN header.
        assertThat(LocalHosts.hits(LEADER_SIGNIN) - signins).isEqualTo(1);
        assertThat(LocalHosts.headers.get(LEADER_PRODUCTS).getFirst("X-AUTH-TOKEN")).isEqualTo("lg-token");
        assertThat((List<String>) JsonPath.read(body, "$.data[*].name")).containsExactly("2x RTX 4090");

        // Sign-in now hands out lg-token-2, and products answer 401 as if the cached token were
        // refused.
        LocalHosts.reply(LEADER_SIGNIN, 200, "{\"auth_token\":\"lg-token-2\",\"id\":\"77\"}");
        LocalHosts.reply(LEADER_PRODUCTS, 401, "{\"error\":\"token expired\"}");
        // The result of this call is not checked. What counts is that by the next call a second
        // sign-in has happened and the new token is being sent.
        gpus("?provider=PROV_02");
        LocalHosts.reply(LEADER_PRODUCTS, 200, "[{\"id\":\"a100\",\"name\":\"A100\",\"currency\":\"EUR\",\"period_type\":\"Hour\",\"price\":\"2\"}]");
        assertThat((List<String>) JsonPath.read(gpus("?provider=PROV_02"), "$.data[*].name")).containsExactly("A100");
        assertThat(LocalHosts.hits(LEADER_SIGNIN) - signins).isEqualTo(2);
        assertThat(LocalHosts.headers.get(LEADER_PRODUCTS).getFirst("X-AUTH-TOKEN")).isEqualTo("lg-token-2");
    }
}
