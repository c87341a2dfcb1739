/*
 * Builds a VAST XML document for one ad from a VastAd and serializes it to text. build creates the
 * VAST root, an Ad and an InLine skeleton, then fills impressions, errors, clicks, tracking
 * events, duration and media files from the ad's tracking-event map. It then appends parsed
 * extension fragments, and for versions starting with "4" adds viewable-impression, verification
 * and custom-click elements. The helpers append to element references that createInLine stores in
 * fields, so build sets eventMap and calls createInLine before them. One factory, builder and
 * transformer are shared by all instances, and toXmlString writes the document after build.
 */
package com.tellalin.util;

import com.tellalin.sdk.debugging.Logger;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class VastBuilder implements Serializable {

    /**
     * The factory, builder and transformer are created once in the static block and shared by
     * every instance; a creation failure is only logged and leaves that field null.
     */
    private static DocumentBuilderFactory documentBuilderFactory;
    private static DocumentBuilder documentBuilder;
    private static Transformer transformer;
    /**
     * Each instance owns one Document, created in the constructor; a Document accepts only a
     * single root element, so build works once per instance.
     */
    private Document document;
    /**
     * These element fields are set by build and createInLine and serve as append targets for the
     * helper methods.
     */
    private Element inLine;
    private Element ad;
    private Element creatives;
    private Element linear;
    private Element videoClicks;
    private Element trackingEvents;
    private Element mediaFiles;
    /**
     * Maps an event name to its URL list; keys become Tracking event attributes and, for some
     * version-4 elements, element names.
     */
    private Map<String, List<String>> eventMap;
    private static TransformerFactory transformerFactory;

    static {
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        transformerFactory = TransformerFactory.newInstance();
        // Extension XML comes from ad responses, so external entities must not be resolved
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            Logger.printStackTrace("Could not disable external entities for tellalin vast ad ", e);
        }
        try {
            // This feature name is specific to Xerces, so other parsers may reject it; a rejection
            // is logged and setup continues.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            Logger.printStackTrace("Could not disable external dtd loading for tellalin vast ad ", e);
        }
        try {
            documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (ParserConfigurationException e) {
            Logger.printStackTrace("Could not enable secure processing for tellalin vast ad ", e);
        }
        documentBuilderFactory.setXIncludeAware(false);
        documentBuilderFactory.setExpandEntityReferences(false);
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Logger.printStackTrace("Could not get a document builder for tellalin vast ad ", e);
        }

        try {
            transformer = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException e) {
            Logger.printStackTrace("Could not get transformer for tellalin vast ad ", e);
        }
    }

    /**
     * Relies on the shared documentBuilder created by the static block.
     */
    VastBuilder() {
        document = documentBuilder.newDocument();
    }

    /**
     * Wrapping the URL in CDATA writes characters such as & in query strings literally, without
     * escaping them.
     */
    private Element createImpression(String url) {
        Element element = document.createElement("Impression");
        CDATASection cdata = document.createCDATASection(url);
        element.appendChild(cdata);
        return element;
    }

    /**
     * Example: event "start" gives a Tracking element with event="start" holding the URL as CDATA,
     * appended to parent.
     */
    private void addTracking(String event, CDATASection cdata, Element parent) {
        Element e = document.createElement("Tracking");
        e.setAttribute("event", event);
        e.appendChild(cdata);
        parent.appendChild(e);
    }

    private CDATASection createCdata(String text) {
        return document.createCDATASection(text);
    }

    /**
     * Builds InLine with AdSystem, and the Creatives, Creative and Linear chain with empty
     * VideoClicks, TrackingEvents and MediaFiles, storing each element in a field. InLine joins ad
     * here, but build attaches Creatives to InLine only later, so Creatives follows AdTitle,
     * Impression and Error.
     */
    private void createInLine() {
        Element inLine = document.createElement("InLine");
        Element adSystem = document.createElement("AdSystem");
        adSystem.setTextContent("Tellalin");
        inLine.appendChild(adSystem);
        this.inLine = inLine;

        Element creatives = document.createElement("Creatives");
        Element creative = document.createElement("Creative");
        creatives.appendChild(creative);
        Element linear = document.createElement("Linear");
        creative.appendChild(linear);
        Element clicks = document.createElement("VideoClicks");
        Element tracking = document.createElement("TrackingEvents");
        linear.appendChild(clicks);
        linear.appendChild(tracking);
        Element mediaFiles = document.createElement("MediaFiles");
        linear.appendChild(mediaFiles);
        this.creatives = creatives;
        this.linear = linear;
        this.videoClicks = clicks;
        this.trackingEvents = tracking;
        this.mediaFiles = mediaFiles;
        ad.appendChild(inLine);
    }

    /**
     * Fills VideoClicks with ClickTracking entries and then ClickThrough, writes TrackingEvents,
     * and appends Duration, optional AdParameters and one element per media file. Duration is
     * appended to Linear here, so it follows MediaFiles inside Linear.
     */
    private void addClicksAndMedia(VastAd vast) {
        List<String> eventList;
        if (eventMap.get("ClickTracking") != null) {
            eventList = eventMap.get("ClickTracking");
            for (String event : eventList) {
                if (StringHelper.isNotEmpty(event)) {
                    Element e = document.createElement("ClickTracking");
                    e.appendChild(document.createCDATASection(event));
                    videoClicks.appendChild(e);
                }
            }
        }
        // Fills the separate TrackingEvents element once ClickTracking has been written.
        addTrackingEvents();

        if (StringHelper.isNotEmpty(vast.getClickThroughUrl())) {
            Element clickthrough = document.createElement("ClickThrough");
            clickthrough.appendChild(document.createCDATASection(vast.getClickThroughUrl()));
            videoClicks.appendChild(clickthrough);
        }

        Element duration = document.createElement("Duration");
        // The duration text is copied as given, with no formatting applied.
        duration.setTextContent(vast.duration);
        linear.appendChild(duration);

        if (StringHelper.isNotEmpty(vast.adParameters)) {
            Element adParameters = document.createElement("AdParameters");
            adParameters.appendChild(document.createCDATASection(vast.adParameters));
            linear.appendChild(adParameters);
        }

        for (VastAd.MediaFile mf : vast.getMediaFiles()) {
            Element mediaFile;

            // Example: version "4.1" with apiFramework "VPAID" gives InteractiveCreativeFile,
            // while version "3.0" or a non-VPAID framework gives MediaFile.
            if (vast.version.startsWith("4") && mf.getApiFramework() != null
                    && mf.getApiFramework().startsWith("VPAID")) {
                mediaFile = document.createElement("InteractiveCreativeFile");
            } else {
                mediaFile = document.createElement("MediaFile");
            }

            mediaFile.setAttribute("delivery", mf.getDelivery());
            mediaFile.setAttribute("width", mf.getWidth());
            mediaFile.setAttribute("height", mf.getHeight());
            mediaFile.setAttribute("bitrate", mf.getBitrate());
            mediaFile.setAttribute("type", mf.getType());

            // The optional attributes are written only when set; the five above are always
            // written.
            if (mf.getScalable() != null) {
                mediaFile.setAttribute("scalable", mf.getScalable().toString());
            }
            if (mf.getMaintainAspectRatio() != null) {
                mediaFile.setAttribute("maintainAspectRatio", mf.getMaintainAspectRatio().toString());
            }
            if (mf.getApiFramework() != null) {
                mediaFile.setAttribute("apiFramework", mf.getApiFramework());
            }

            mediaFile.appendChild(document.createCDATASection(mf.getUrl()));
            mediaFiles.appendChild(mediaFile);
        }
    }

    /**
     * Each non-empty Impression URL becomes an Impression child of InLine; if the key is missing,
     * nothing is added.
     */
    private void addImpressions() {
        List<String> urls;
        if (eventMap.get("Impression") != null) {
            urls = eventMap.get("Impression");
            for (String url : urls) {
                if (StringHelper.isNotEmpty(url)) {
                    Element e = createImpression(url);
                    inLine.appendChild(e);
                }
            }
        }
    }

    private void addErrors() {
        List<String> urls;
        if (eventMap.get("Error") != null) {
            urls = eventMap.get("Error");
            for (String url : urls) {
                if (StringHelper.isNotEmpty(url)) {
                    Element e = document.createElement("Error");
                    e.appendChild(document.createCDATASection(url));
                    inLine.appendChild(e);
                }
            }
        }
    }

    /**
     * Every key outside the skip list yields Tracking elements, one per non-empty URL. The listed
     * keys, matched ignoring case, are either written by other steps or left out. Example: a map
     * of "start" to [a, ""] and "Impression" to [b] gives one Tracking event="start" holding a.
     */
    private void addTrackingEvents() {
        List<String> urlList;
        for (String key : eventMap.keySet()) {
            if (key.equalsIgnoreCase("ClickTracking")
                    || key.equalsIgnoreCase("Error")
                    || key.equalsIgnoreCase("CustomClick")
                    || key.equalsIgnoreCase("ViewableImpression")
                    || key.equalsIgnoreCase("CompanionClickTracking")
                    || key.equalsIgnoreCase("Impression")
                    || key.equalsIgnoreCase("Viewable")
                    || key.equalsIgnoreCase("NotViewable")
                    || key.equalsIgnoreCase("ViewUndetermined")) {
                continue;
            }
            urlList = eventMap.get(key);
            if (urlList != null && urlList.size() > 0) {
                for (String url : urlList) {
                    if (StringHelper.isNotEmpty(url)) {
                        addTracking(
                                key,
                                document.createCDATASection(url),
                                trackingEvents);
                    }
                }
            }
        }
    }

    /**
     * Serializes the whole document with the shared transformer's default settings, so it should
     * be called after build.
     */
    String toXmlString() throws TransformerException {
        DOMSource source = new DOMSource(document);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        transformer.transform(source, result);
        return writer.toString();
    }

    /**
     * The order of steps sets the order of InLine's children: AdSystem, AdTitle, Impression,
     * Error, Creatives, Extensions, then, for version 4, ViewableImpression and AdVerifications.
     */
    public void build(VastAd vast) {
        Element vastElement = document.createElement("VAST");
        vastElement.setAttribute("version", vast.version);
        ad = document.createElement("Ad");
        vastElement.appendChild(ad);
        document.appendChild(vastElement);
        // eventMap must be set here, before the add helpers and the version-4 loops read it.
        eventMap = vast.getTrackingEvents();
        ad.setAttribute("id", vast.getId());
        createInLine();
        Element adTitle = document.createElement("AdTitle");
        adTitle.appendChild(createCdata(vast.getAdTitle()));
        inLine.appendChild(adTitle);

        addImpressions();
        addErrors();
        addClicksAndMedia(vast);

        inLine.appendChild(creatives);

        Element extensions = document.createElement("Extensions");
        inLine.appendChild(extensions);
        // A malformed extension is logged and skipped, and so is a null or empty entry.
        for (int i = 0; i < vast.getExtensions().size(); i++) {
            String temp = vast.getExtensions().get(i);
            if (temp == null || temp.length() <= 0) {
                continue;
            }
            try {
                // Each fragment is parsed as its own document with the shared builder; importNode
                // then makes a deep copy owned by this document, because DOM rejects appending a
                // node from another document.
                Element e = documentBuilder.parse(new InputSource(new StringReader(temp))).getDocumentElement();
                extensions.appendChild(document.importNode(e, true));
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        // Only Viewable, NotViewable and ViewUndetermined keys, in any case, are copied, and each
        // URL becomes a child named by the key as spelled in the map. The ViewableImpression
        // element is added even when no key matches.
        if (vast.version.startsWith("4")) {
            Element viewableImpressionNode = document.createElement("ViewableImpression");
            inLine.appendChild(viewableImpressionNode);
            for (String key : eventMap.keySet()) {
                if (!key.equalsIgnoreCase("Viewable")
                        && !key.equalsIgnoreCase("NotViewable")
                        && !key.equalsIgnoreCase("ViewUndetermined")) {
                    continue;
                }
                List<String> urlList = eventMap.get(key);
                if (urlList != null && urlList.size() > 0) {
                    for (String url : urlList) {
                        if (StringHelper.isNotEmpty(url)) {
                            Element e = document.createElement(key);
                            e.appendChild(document.createCDATASection(url));
                            viewableImpressionNode.appendChild(e);
                        }
                    }
                }
            }
        }

        // Verification gets one JavaScriptResource per script; with no scripts, it instead takes
        // the URLs of the first key matching ViewableImpression ignoring case. AdVerifications and
        // Verification are written in either case.
        if (vast.version.startsWith("4")) {
            Element viewableImpressionNode;
            Element adVerifications = document.createElement("AdVerifications");
            Element verification = document.createElement("Verification");
            adVerifications.appendChild(verification);
            inLine.appendChild(adVerifications);
            if (vast.verificationScripts.size() > 0) {
                for (String script : vast.verificationScripts) {
                    viewableImpressionNode = document.createElement("JavaScriptResource");
                    viewableImpressionNode.appendChild(document.createCDATASection(script));
                    verification.appendChild(viewableImpressionNode);
                }
            } else {
                for (String key : eventMap.keySet()) {
                    if (!key.equalsIgnoreCase("ViewableImpression")) {
                        continue;
                    }
                    List<String> urlList = eventMap.get(key);
                    if (urlList != null && urlList.size() > 0) {
                        for (String url : urlList) {
                            if (StringHelper.isNotEmpty(url)) {
                                viewableImpressionNode = document.createElement(key);
                                viewableImpressionNode.appendChild(document.createCDATASection(url));
                                verification.appendChild(viewableImpressionNode);
                            }
                        }
                    }

                    // Stops after the first matching key, so a second key that differs only in
                    // case is not written.
                    break;
                }
            }
        }

        // Each CustomClick URL is appended after ClickTracking and ClickThrough inside VideoClicks.
        // The break stops after the first key matching CustomClick in any case.
        if (vast.version.startsWith("4")) {
            for (String key : eventMap.keySet()) {
                if (!key.equalsIgnoreCase("CustomClick")) {
                    continue;
                }
                List<String> urlList = eventMap.get(key);
                if (urlList != null && urlList.size() > 0) {
                    for (String url : urlList) {
                        if (StringHelper.isNotEmpty(url)) {
                            Element e = document.createElement(key);
                            e.appendChild(document.createCDATASection(url));
                            videoClicks.appendChild(e);
                        }
                    }
                }
                break;
            }
        }
    }
}
