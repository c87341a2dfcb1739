/*
 * Checks the VAST XML that VastBuilder writes for one fully populated VastAd, as VAST 4 and as
 * VAST 3. Each test builds the ad, serializes it, parses the text back with the JDK's DOM parser
 * and reduces parts of the tree to space-separated child element names, so one assertion checks
 * both which elements appear and their order.
 */
package com.tellalin.util;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Arrays;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class VastBuilderTest {

    /**
     * Besides valid data, the ad holds an empty impression URL and an empty and a malformed
     * extension string; the first test expects a single Impression element and only two of the
     * four extensions in the output.
     */
    private static VastAd ad(String version) {
        VastAd ad = new VastAd();
        ad.version = version;
        ad.duration = "00:00:30";
        ad.adParameters = "{\"id\":1}";
        ad.setId("ad-1");
        ad.setAdTitle("Title");
        ad.setClickThroughUrl("http://click/through");
        VastAd.MediaFile mp4 = new VastAd.MediaFile("http://cdn/v.mp4", "progressive", "video/mp4", "640", "360", "500");
        mp4.setScalable(true);
        // This javascript file with the VPAID api framework is expected as an
        // InteractiveCreativeFile under VAST 4 but as a second plain MediaFile under VAST 3.
        VastAd.MediaFile vpaid = new VastAd.MediaFile("http://cdn/v.js", "progressive", "application/javascript", "640", "360", "0");
        vpaid.setApiFramework("VPAID");
        ad.getMediaFiles().addAll(Arrays.asList(mp4, vpaid));
        ad.getTrackingEvents().put("Impression", Arrays.asList("http://imp", ""));
        ad.getTrackingEvents().put("Error", Arrays.asList("http://error"));
        ad.getTrackingEvents().put("ClickTracking", Arrays.asList("http://clicktrack"));
        ad.getTrackingEvents().put("start", Arrays.asList("http://start"));
        // Under VAST 4 the Viewable URL is expected inside InLine's ViewableImpression element,
        // while the ViewableImpression key is expected inside the Verification element.
        ad.getTrackingEvents().put("Viewable", Arrays.asList("http://viewable"));
        ad.getTrackingEvents().put("ViewableImpression", Arrays.asList("http://verify"));
        ad.getTrackingEvents().put("CustomClick", Arrays.asList("http://custom"));
        ad.getExtensions().addAll(Arrays.asList("<Extension type=\"x\"><A>1</A></Extension>", "", "<broken", "<Extension/>"));
        return ad;
    }

    private static Element build(VastAd ad) throws Exception {
        VastBuilder builder = new VastBuilder();
        builder.build(ad);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(builder.toXmlString()))).getDocumentElement();
    }

    /**
     * Text, whitespace and comment nodes are skipped, so indentation does not matter; a node with
     * no element children gives an empty string.
     */
    private static String children(Node node) {
        StringBuilder names = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                names.append(names.length() > 0 ? " " : "").append(child.getNodeName());
            }
        }
        return names.toString();
    }

    /**
     * Searches all descendants, not only direct children; a missing element gives null and then a
     * NullPointerException in the caller.
     */
    private static Element first(Element parent, String name) {
        return (Element) parent.getElementsByTagName(name).item(0);
    }

    @Test
    public void buildsVast4InLineWithAllParts() throws Exception {
        Element vast = build(ad("4.0"));

        assertEquals("4.0", vast.getAttribute("version"));
        assertEquals("ad-1", first(vast, "Ad").getAttribute("id"));
        Element inLine = first(vast, "InLine");
        assertEquals("AdSystem AdTitle Impression Error Creatives Extensions ViewableImpression AdVerifications", children(inLine));
        assertEquals("http://imp", first(inLine, "Impression").getTextContent());
        Element linear = first(inLine, "Linear");
        assertEquals("VideoClicks TrackingEvents MediaFiles Duration AdParameters", children(linear));
        assertEquals("ClickTracking ClickThrough CustomClick", children(first(linear, "VideoClicks")));
        assertEquals("http://custom", first(first(linear, "VideoClicks"), "CustomClick").getTextContent());
        assertEquals("", children(first(first(linear, "VideoClicks"), "CustomClick")));
        Element tracking = first(linear, "TrackingEvents");
        // The sorted set hides order and duplicates; of all the tracking keys, only start is
        // expected here.
        assertEquals("[start]", events(tracking));
        assertEquals("MediaFile InteractiveCreativeFile", children(first(linear, "MediaFiles")));
        Element mediaFile = first(linear, "MediaFile");
        assertEquals("true", mediaFile.getAttribute("scalable"));
        // DOM returns an empty string for an absent attribute, so this expects maintainAspectRatio
        // to be left out.
        assertEquals("", mediaFile.getAttribute("maintainAspectRatio"));
        assertEquals("http://cdn/v.mp4", mediaFile.getTextContent());
        assertEquals("Extension Extension", children(first(inLine, "Extensions")));
        assertEquals("Viewable", children(first(inLine, "ViewableImpression")));
        assertEquals("ViewableImpression", children(first(inLine, "Verification")));
    }

    /**
     * Casts every child to Element, so it needs output with no whitespace text between the
     * tracking elements.
     */
    private static String events(Element tracking) {
        TreeSet<String> events = new TreeSet<>();
        for (Node child = tracking.getFirstChild(); child != null; child = child.getNextSibling()) {
            events.add(((Element) child).getAttribute("event"));
        }
        return events.toString();
    }

    @Test
    public void vast3LeavesOutVast4PartsAndVerificationScriptsWinInVast4() throws Exception {
        Element vast3 = build(ad("3.0"));
        // VAST 3 is expected to drop ViewableImpression and AdVerifications, list the VPAID file
        // as an ordinary MediaFile and omit CustomClick.
        assertEquals("AdSystem AdTitle Impression Error Creatives Extensions", children(first(vast3, "InLine")));
        assertEquals("MediaFile MediaFile", children(first(vast3, "MediaFiles")));
        assertEquals("ClickTracking ClickThrough", children(first(vast3, "VideoClicks")));

        // Version 4.2 is expected to get the VAST 4 layout too; with a verification script,
        // Verification is expected to hold its JavaScriptResource instead of the
        // ViewableImpression URL.
        VastAd ad = ad("4.2");
        ad.verificationScripts.add("http://script.js");
        assertEquals("JavaScriptResource", children(first(build(ad), "Verification")));
    }
}
