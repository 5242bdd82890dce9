package com.tellenix.glservice;

import com.tellenix.glservice.endpoints.api.totp.EnvironmentOtpMapper;
import com.tellenix.glservice.endpoints.api.totp.LocalOtpMapper;
import com.tellenix.glservice.interfaces.security.OtpLookup;
import com.tellenix.glservice.security.AttemptTracker;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Web security of the server. Requests pass the filter chain unauthenticated (as anonymous);
 * the REST API's token check is RequestAuthInterceptor's, and the rights of a role are checked by
 * the {@code @PreAuthorize} annotations through the {@code preAuthorizer} bean. User names and
 * passwords are checked against the user details service with BCrypt, the encoder the API stores
 * passwords with. Refused credentials are answered 401, as the API documents; a call that the role
 * check refuses (for the anonymous caller, an insufficient authentication) is answered 403.
 */
@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityBeanConfiguration {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http.csrf().disable()
            .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
            .formLogin().disable()
            .httpBasic().disable()
            .anonymous().and()
            .exceptionHandling().authenticationEntryPoint((request, response, e) -> response.sendError(
                e instanceof InsufficientAuthenticationException ? HttpStatus.FORBIDDEN.value() : HttpStatus.UNAUTHORIZED.value())).and()
            .authorizeRequests().anyRequest().permitAll();
        return http.build();
    }

    @Bean(name = "preAuthorizer")
    public PreAuthorizer preAuthorizer() {
        return new PreAuthorizer();
    }

    @Bean
    public AuthenticationManager authenticationManager(UserDetailsService userDetailsService) {
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(userDetailsService);
        provider.setPasswordEncoder(new BCryptPasswordEncoder());
        return new ProviderManager(provider);
    }

    /** Counts the failed logins of the authorize endpoints. */
    @Bean
    public AttemptTracker attemptTracker() {
        return new AttemptTracker();
    }

    @Profile("lls")
    @Bean
    public OtpLookup localOtpLookup() {
        return new LocalOtpMapper();
    }

    @Profile("!lls")
    @Bean
    public OtpLookup environmentOtpLookup() {
        return new EnvironmentOtpMapper();
    }
}
