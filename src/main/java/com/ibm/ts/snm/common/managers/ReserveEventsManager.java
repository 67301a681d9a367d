package com.ibm.ts.snm.common.managers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.messages.IMessage;
import com.ibm.ts.snm.common.jaxrpc.exception.EventGenerationFailureException;
import com.ibm.ts.snm.common.utils.ConfigUtil;

/**
 * Builds the reserve and unreserve events of tags as EPCIS 1.2 documents and delivers them.
 * The event repository is not reachable here, so delivery writes each document as a file into
 * the folder named by the setting eventDirectory.
 */
public class ReserveEventsManager {

	/**
	 * Only the action and bizStep constants go into the XML as given; tag values are escaped.
	 */
	private static final String ADD = "ADD";
	private static final String DELETE = "DELETE";
	private static final String BIZSTEP_RESERVING = "urn:epcglobal:cbv:bizstep:reserving";
	private static final String BIZSTEP_DECOMMISSIONING = "urn:epcglobal:cbv:bizstep:decommissioning";
	private static final String DISPOSITION_RESERVED = "urn:epcglobal:cbv:disp:reserved";

	/**
	 * Returns an EPCIS document with an ObjectEvent (action ADD, bizStep reserving) of the tags,
	 * or one such event per tag when oneEventPerEPC is set.
	 */
	public String generateReserveEvents(String encodingFormat, String[] tags, boolean oneEventPerEPC)
			throws EventGenerationFailureException {
		return createDocument(tags, oneEventPerEPC, ADD, BIZSTEP_RESERVING, DISPOSITION_RESERVED);
	}

	/**
	 * Returns an EPCIS document with an ObjectEvent (action DELETE, bizStep decommissioning) of
	 * the returned tags, or one such event per tag when oneEventPerEPC is set.
	 */
	public String generateUnreserveEvents(String encodingFormat, String[] tags, boolean oneEventPerEPC)
			throws EventGenerationFailureException {
		// The disposition is null here, so unreserve events carry no disposition element.
		return createDocument(tags, oneEventPerEPC, DELETE, BIZSTEP_DECOMMISSIONING, null);
	}

	/**
	 * Writes each document as a new file into the event folder, which is created when missing.
	 */
	public void deliverEvents(List<String> eventsXml) throws EventGenerationFailureException {
		String folder = ConfigUtil.getInstance().getProperty("eventDirectory");
		// A missing or empty setting falls back to the folder "events", relative to the working
		// directory.
		if (folder == null || folder.length() == 0) {
			folder = "events";
		}
		try {
			// createDirectories does nothing when the folder already exists, and fails with an
			// IOException when the path is a plain file.
			Path dir = Files.createDirectories(Paths.get(folder));
			for (String event : eventsXml) {
				// A null document stops delivery, but files already written for earlier documents
				// stay in the folder.
				if (event == null) {
					throw failure(45047, "null");
				}
				// createTempFile adds a unique part after the prefix, so two documents written in
				// the same millisecond get different names.
				Path file = Files.createTempFile(dir, "epcis-" + System.currentTimeMillis() + "-", ".xml");
				Files.write(file, event.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// Any I/O failure, including one from a single file, is reported with the folder name.
			throw failure(45048, folder + ": " + e.getMessage());
		}
	}

	private String createDocument(String[] tags, boolean oneEventPerEPC, String action, String bizStep,
			String disposition) throws EventGenerationFailureException {
		if (tags == null) {
			throw failure(45047, "null");
		}
		// One timestamp serves as creationDate and as every eventTime. Instant.toString gives UTC
		// ending in "Z", which matches the +00:00 offset.
		String now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
		// This is only a size hint and the builder grows past it. For example, 10 tags reserve 200
		// + 10 * 60 = 800 chars.
		StringBuilder xml = new StringBuilder(200 + tags.length * 60);
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<epcis:EPCISDocument xmlns:epcis=\"urn:epcglobal:epcis:xsd:1\" schemaVersion=\"1.2\" creationDate=\"")
				.append(now).append("\">\n");
		xml.append("<EPCISBody>\n<EventList>\n");
		if (oneEventPerEPC) {
			for (int i = 0; i < tags.length; i++) {
				appendEvent(xml, tags, i, i + 1, now, action, bizStep, disposition);
			}
		} else if (tags.length > 0) {
			appendEvent(xml, tags, 0, tags.length, now, action, bizStep, disposition);
		}
		xml.append("</EventList>\n</EPCISBody>\n</epcis:EPCISDocument>\n");
		return xml.toString();
	}

	/**
	 * Appends one ObjectEvent holding tags[from..to).
	 */
	private void appendEvent(StringBuilder xml, String[] tags, int from, int to, String eventTime, String action,
			String bizStep, String disposition) throws EventGenerationFailureException {
		xml.append("<ObjectEvent>\n");
		xml.append("<eventTime>").append(eventTime).append("</eventTime>\n");
		xml.append("<eventTimeZoneOffset>+00:00</eventTimeZoneOffset>\n");
		xml.append("<epcList>\n");
		for (int i = from; i < to; i++) {
			// A null tag throws partway through. The half-built document is lost with the local
			// builder.
			if (tags[i] == null) {
				throw failure(45047, "null");
			}
			// Tags are trimmed. Only &, < and > need escaping because the value is element
			// content, not an attribute.
			xml.append("<epc>").append(escape(tags[i].trim())).append("</epc>\n");
		}
		xml.append("</epcList>\n");
		xml.append("<action>").append(action).append("</action>\n");
		xml.append("<bizStep>").append(bizStep).append("</bizStep>\n");
		if (disposition != null) {
			xml.append("<disposition>").append(disposition).append("</disposition>\n");
		}
		xml.append("</ObjectEvent>\n");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The detail is filled into catalog message id and becomes the exception's text, description
	 * and suggestion.
	 */
	private static EventGenerationFailureException failure(int id, String detail) {
		IMessage message = RFIDICMessages.getMessage(id, detail);
		return new EventGenerationFailureException(message.getIdAndMessage(), message.getDescription(),
				message.getSuggestion());
	}
}
