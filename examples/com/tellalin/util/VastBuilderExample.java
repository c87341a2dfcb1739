/*
 * Builds one version 4.0 ad with a title, a click-through, one 1280×720 MP4 media file, four
 * tracking events and one raw extension, serializes it with VastBuilder and prints the XML. It
 * then prints sample results from the package's own number, duration and optional helpers.
 */
package com.tellalin.util;

import java.util.Arrays;

import org.junit.Test;

/**
 * Makes the SDK's calls: builds a VAST 4 document for one ad and prints it, then a few answers of
 * the number helpers.
 */
public class VastBuilderExample {

    @Test
    public void run() throws Exception {
        VastAd ad = new VastAd();
        ad.version = "4.0";
        ad.duration = "00:00:15";
        ad.setId("tellalin-1001");
        ad.setAdTitle("Summer sale");
        ad.setClickThroughUrl("https://shop.example.com/sale");
        ad.getMediaFiles().add(new VastAd.MediaFile("https://cdn.example.com/sale.mp4", "progressive", "video/mp4", "1280", "720", "1200"));
        ad.getTrackingEvents().put("Impression", Arrays.asList("https://track.example.com/imp"));
        ad.getTrackingEvents().put("start", Arrays.asList("https://track.example.com/start"));
        ad.getTrackingEvents().put("complete", Arrays.asList("https://track.example.com/complete"));
        ad.getTrackingEvents().put("Viewable", Arrays.asList("https://track.example.com/viewable"));
        // The extension is given as a ready XML fragment string, not as fields.
        ad.getExtensions().add("<Extension type=\"tellalin\"><Skip>5</Skip></Extension>");
        VastBuilder builder = new VastBuilder();
        builder.build(ad);
        System.out.println(builder.toXmlString());

        // Inputs with a leading plus sign, surrounding spaces and a trailing decimal point show
        // how the parsers treat edge formats against their defaults.
        System.out.println("integerOrDefault(\" +12 \", 0) = " + NumberParser.integerOrDefault(" +12 ", 0));
        System.out.println("doubleOrDefault(\"5.\", 1.5) = " + NumberParser.doubleOrDefault("5.", 1.5));
        // Prints the duration's text form and its millisecond count side by side.
        System.out.println("fromHours(1).plusMinutes(30) = " + Duration.fromHours(1L).plusMinutes(30L) + ", "
                + Duration.fromHours(1L).plusMinutes(30L).toMillis() + " ms");
        System.out.println("Optional.of(null).orElse(\"none\") = " + Optional.of(null).orElse("none"));
    }
}
