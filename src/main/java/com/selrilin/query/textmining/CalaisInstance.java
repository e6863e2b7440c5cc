package com.selrilin.query.textmining;

/**
 * One occurrence of a Calais element in the text: the element it belongs to (subject), the
 * detection context, the exact text and its offset and length.
 */
public class CalaisInstance {

	private String elementId;
	private String detection;
	private String text;
	private int offset;
	private int length;

	public void setElementId(String id) {
		elementId = id;
	}

	public void setDetection(String detection) {
		this.detection = detection;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * E.g. the text "aspirin" at offset 12 gives "aspirin@12+7". elementId and detection are not
	 * printed.
	 */
	public String toString() {
		return text + "@" + offset + "+" + length;
	}
}
