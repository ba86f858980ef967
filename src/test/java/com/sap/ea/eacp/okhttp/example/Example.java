package com.sap.ea.eacp.okhttp.example;

import com.sap.ea.eacp.okhttp.destinationclient.OkHttpDestination;

import java.io.IOException;

import okhttp3.Response;

/**
 * A caller's use of the library: calls the destination "example" (stubs/destinations/example) through the
 * platform's default lookups and prints what the server answered.
 */
public class Example {
    /**
     * The destination "example" has to exist among the stubs' destinations, or create fails.
     */
    public static void main(String[] args) throws IOException {
        OkHttpDestination destination = OkHttpDestination.create("example");
        // "/" targets the destination URL's own path; closing the response frees its connection.
        try (Response response = destination.execute(destination.newRequest("/").build())) {
            System.out.println(response.code());
            System.out.println(response.body().string());
        }
    }
}
