/*
 * After its action completes without an error, sends the browser to a report URL. The URL is built
 * from the node's template, nullable flag and procedure, plus every entry of the inherited data
 * map. The base afterAction always runs afterwards.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;

import java.util.Map;

import ru.lormeza.gwt.vegaplus.shared.ReportNode;

public class ReportView extends ActionView {

	public ReportView(NodeView owner, ReportNode report) {
		super(owner, report);
	}

	@Override
	protected void afterAction(String sErrorText, Throwable caught) {

		if (sErrorText == null || sErrorText.trim().isEmpty()) {

			// nullable defaults to "false" and procedure to empty. Only the data values are
			// URL-encoded, with null values sent as empty strings; the keys and the template are
			// appended as they are.
			String href = "report?template=" + getReportNode().template + "&nullable=" + (getReportNode().nullable != null ? getReportNode().nullable : "false") + "&procedure=" + (getReportNode().procedure != null ? getReportNode().procedure : "");
			for (Map.Entry<String, String> entry : data.entrySet())
				href += "&" + entry.getKey() + "=" + URL.encodeQueryString(entry.getValue() != null ? entry.getValue() : "");
			Window.Location.assign(GWT.getHostPageBaseURL() + href);
		}

		super.afterAction(sErrorText, caught);
	}

	public ReportNode getReportNode() {
		return (ReportNode) getNode();
	}
}
