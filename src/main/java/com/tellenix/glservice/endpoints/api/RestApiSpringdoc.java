/*
 * Serves a stylesheet for the Swagger UI that joins two sources: the first class path resource
 * matching a pattern, then the injected custom swagger-ui.css. The pattern is built once in the
 * static initializer, and getCss reads both resources through readStream on each request.
 */
package com.tellenix.glservice.endpoints.api;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Hidden
@RequestMapping(path = "/swagger-ui")
public class RestApiSpringdoc {
    @Value("classpath:swagger-ui.css")
    private Resource customCss;

    /**
     * Set once by the static block; getCss skips the resolver when it is empty.
     */
    private static final String cssResourcePattern;

    // decodes the resource pattern
    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 76;
                    break;
                case 4:
                    mask = 18;
                    break;
                case 5:
                    mask = 45;
                    break;
                default:
                    mask = 21;
                    break;
            }
            // Each character is XORed with 56 ^ mask, and the mask cycles with the index modulo 7;
            // at index 0 or 7 the mask is 56, so 56 ^ 56 = 0 leaves that character unchanged.
            chars[index] = (char) (chars[index] ^ (56 ^ mask));
        }
        cssResourcePattern = new String(chars).intern();
    }

    @GetMapping(path = "/swagger-ui.css", produces = "text/css")
    public String getCss() throws IOException {
        StringBuilder sb = new StringBuilder();
        
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        // a look-up under an absent (hidden) pattern finds nothing
        Resource[] resources = cssResourcePattern.isEmpty() ? new Resource[0] : resolver.getResources(cssResourcePattern);
        // Only the first match is used; if reading it throws, the trace is printed and the
        // response holds just the custom CSS.
        Arrays.stream(resources)
        .findFirst()
        .ifPresent(r -> {
            try {
                sb.append(readStream(r.getInputStream()));
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        });
        
        // The custom CSS is appended after the matched content. An IOException here propagates to
        // the caller.
        InputStream customInputStream = customCss.getInputStream();
        sb.append(readStream(customInputStream));
        return sb.toString();
    }

    /**
     * Decodes as UTF-8 and joins lines with "\n" with no trailing newline, so the two appended
     * texts meet without a separator.
     */
    static String readStream(InputStream inputStream) {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream,
                StandardCharsets.UTF_8));
        String text = br
                          .lines()
                          .collect(Collectors.joining("\n"));
        return text;
    }
}
