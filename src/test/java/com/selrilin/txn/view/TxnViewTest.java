package com.selrilin.txn.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.web.WebAppServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The taxonomy viewer over the domain of data/umls (subtrees C0007222 and C0011849): the manager
 * as its main starts it, and the /txntree page of the web application (txn_viewer=true).
 */
public class TxnViewTest {

	@Test
	public void managerExpandsTheSelectedPath() {
		TxnViewMgr.main(new String[0]);
		// A path lists the ids from the root to the selected node, joined by "-".
		TreeView view = TxnViewMgr.get().getViewData("C0007222-C0018799");
		List<String> rows = new ArrayList<String>();
		for (Node node : view.getPathList()) {
			rows.add(node.getLabel() + " " + node.getIdPath());
		}
		// Each level is indented by three &nbsp;.
		String in1 = "&nbsp;&nbsp;&nbsp;";
		assertEquals(Arrays.asList("+Cardiovascular Diseases C0007222",
				in1 + "+Heart Diseases C0007222-C0018799",
				// Congestive heart failure, a child outside the selection, is not shown
				in1 + in1 + "-Coronary Arteriosclerosis C0007222-C0018799-C0010054",
				in1 + in1 + "-Myocardial Infarction C0007222-C0018799-C0027051",
				"+Diabetes Mellitus C0011849"), rows);
		assertEquals("C0018799", view.getSelectedNode().getId());
		List<String> rels = new ArrayList<String>();
		for (Relation rel : view.getSelectedNodeRelations()) {
			rels.add(rel.getRela());
		}
		// Checked in the order the view returns the relations.
		assertEquals(Arrays.asList("CHD", "CHD", "CHD", "PAR", "RN"), rels);
		assertEquals(9, view.total_concepts);
		// no selected path: the plain root listing
		rows.clear();
		for (Node node : TxnViewMgr.get().getViewData(null).getPathList()) {
			rows.add(node.getLabel());
		}
		assertEquals(Arrays.asList("+Cardiovascular Diseases", "+Diabetes Mellitus"), rows);
		// view still holds the data for the selected path, and the totals are the same 9 and 5
		// that UmlsDomain counts.
		assertEquals(5, view.total_new_concepts);
	}

	@Test
	public void pageShowsTheTree() throws Exception {
		// A child's link is the current path with its id added.
		String html = WebAppServer.get("/txntree?path=C0007222-C0018799");
		assertTrue(html, html.contains("<b>&nbsp;&nbsp;&nbsp;+Heart Diseases</b>"));
		assertTrue(html, html.contains("href=\"txntree?path=C0007222-C0018799-C0027051\""));
		assertTrue(html, html.contains("concepts: 9 (new: 5)"));
		assertTrue(html, html.contains("PAR: C0007222|Cardiovascular Diseases|"));
	}
}
