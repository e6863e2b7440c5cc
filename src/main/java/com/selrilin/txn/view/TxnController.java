/*
 * Servlet that answers the "/txntree" path by asking TxnViewMgr for a TreeView and forwarding it
 * to /viewtxn.jsp under the request attribute "treeview"; POST is handled the same as GET.
 */
package com.selrilin.txn.view;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class TxnController extends HttpServlet
{
    public static final Logger LOG = Logger.getLogger(TxnController.class);
    
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        String path = req.getServletPath();
        String node = req.getParameter("path");

        // Other servlet paths get no handling here, and any exception is logged rather than passed
        // on to the container.
        try
        {
            if ("/txntree".equals(path))
                viewTree(req, resp, node);
        }
        catch (Exception e)
        {
            LOG.error(e, e);
        }
    }
    
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doGet(req, resp);
    }
    
    private void viewTree(HttpServletRequest req, HttpServletResponse resp, String path) throws ServletException, IOException
    {
        TreeView tree;
        // No "path" parameter gives the root listing; otherwise the dash-joined id path is
        // expanded. TxnViewMgr.init must have run, since get returns the shared instance.
        if(path==null)
        {
            tree=TxnViewMgr.get().getViewData();
        }
        else
        {
            tree=TxnViewMgr.get().getViewData(path);
        }
        req.setAttribute("treeview", tree);
        req.getRequestDispatcher("/viewtxn.jsp").forward(req,resp);
        
    }
}
