/*
 * Declares a store of stub mappings that can be added to, listed and reset, picks a response
 * definition for a request, and resets scenario state separately.
 */
package com.github.tomakehurst.wiremock.stubbing;

import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;

import java.util.List;

public interface StubMappings {

    void addMapping(StubMapping mapping);
    ResponseDefinition serveFor(Request request);
    void reset();
    void resetScenarios();

    List<StubMapping> getAll();
}
