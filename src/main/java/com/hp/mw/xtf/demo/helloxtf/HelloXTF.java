package com.hp.mw.xtf.demo.helloxtf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HelloXTF extends HttpServlet {

	// Defaults, init parameter names, XML node names and request parameter names
	public static final String DEFAULT_AUTHENTICATION_FAILED_CMD    = "home";
	public static final String INIT_PARAM_CONTROL_FILE_NAME         = "controlFileName";
	public static final String INIT_PARAM_ERROR_PAGE                = "errorPage";
	public static final String INIT_PARAM_AUTHENTICATION_FAILED_CMD = "authenticationFailedCmd";
	public static final String INIT_PARAM_AUTO_REFRESH_CONTROLS     = "autoRefreshControls";
	public static final String ROOT_NODE_NAME                       = "application";
	public static final String CMD_NODE_NAME                        = "command";
	public static final String CMD_SUBNODE_NAME_NAME                = "name";
	public static final String CMD_SUBNODE_JSP_NAME                 = "jspName";
	public static final String CMD_SUBNODE_AUTHENTICATE_NAME        = "authenticate";
	public static final String REQ_CMD_PARAM                        = "cmd";
	public static final String REQ_CMD_PARAM_AND_EQUALS             = "cmd=";


	// Config variables 
	protected String m_authenticationFailedCmd             = DEFAULT_AUTHENTICATION_FAILED_CMD;
	protected String m_errorPage                           = "";
	protected String m_controlFileName                     = "";
	protected File   m_controlFile                         = null;
	protected long   m_controlFileLastModified             = 0;
	
	protected String m_cmd                                 = null;
	protected String m_cmdJspPage                          = "";
	protected boolean m_cmdAuthenticate                    = true;   
	protected boolean m_autoRefreshControls                = false;
	protected Document m_controlDoc                        = null;

	protected Hashtable m_cmds = new Hashtable();


	///////////////
	// Accessors //
	///////////////
	
	// Error JSP
	public void setErrorPage( String value )
	{
		m_errorPage = value;
		// A null page is stored as "" so that callers never see null.
		if ( m_errorPage == null )
			m_errorPage = "";
	}

	public String getErrorPage()
	{
		return m_errorPage;
	}

	// Authentication failed command
	public void setAuthenticationFailedCmd( String value )
	{
		m_authenticationFailedCmd = value;
	}

	public String getAuthenticationFailedCmd()
	{
		return m_authenticationFailedCmd;
	}

	// Control file name 
	public void setControlFileName( String value )
	{
		m_controlFileName = value;
	}

	public String getControlFileName()
	{
		return m_controlFileName;
	}

	// Control file 
	public void setControlFile( File value )
	{
		m_controlFile = value;
	}

	public File getControlFile()
	{
		return m_controlFile;
	}

	// Control doc 
	public void setControlDoc( Document value )
	{
		m_controlDoc = value;
	}

	public Document getControlDoc()
	{
		return m_controlDoc;
	}

	// Commands 
	public void setCmds( Hashtable value )
	{
		m_cmds = value;
	}

	public Hashtable getCmds()
	{
		return m_cmds;
	}

	// Auto refresh 
	public void setAutoRefreshControls( boolean value )
	{
		m_autoRefreshControls = value;
	}

	public boolean isAutoRefreshControls()
	{
		return m_autoRefreshControls;
	}

	// Control file last modification
	public void setControlFileLastModified( long value )
	{
		m_controlFileLastModified = value;
	}

	public long getControlFileLastModified()
	{
		return m_controlFileLastModified;
	}


	//////////////////////////////
	// Protected helper methods //
	//////////////////////////////

	// Gets a command node,
	protected Node getCmdNode( String cmdName )
	{
		return (Node)getCmds().get( cmdName );
	}
	
	// gets a node's value for a simple node (one with no attributes that has a TEXT element),
	protected String getNodeValue( Node parent, String nodeName )
	{
		String value = null;
		
		NodeList children = parent.getChildNodes();
		int nbrChildren = children.getLength();
		
		// Returns the untrimmed text of the first matching child that has content. Returns null
		// when there is no such child, so callers treat null as "not configured".
		for (int i = 0; value == null && i < nbrChildren; i++)
		{
			Node child = children.item( i );
			if (nodeName.equals( child.getNodeName() ) )
			{
				Node data = child.getFirstChild();
				if ( data != null)
				{
					value = data.getNodeValue();
				}	
			}
		}

		return value;
		
	}
	
	// Helper method that traverses the XML document and caches (in a hashtable) any nodes that are commands.
	public void storeCmds()
	{	
		// A fresh table is built on every call, so removed commands disappear. Lookups made during
		// the rebuild can miss, which is why the service() callers hold the lock.
		m_cmds = new Hashtable();

		if ( m_controlDoc != null )
		{
			// Walk thru the xml doc and get each command.
			//
			//   <?xml version="1.0"?>
			//   <application>
			//     <command>
			//	     <name>logon</name>
			//	     <jspName>logon.jsp</jspName>
			//	     <authenticate>false</authenticate>
			//	   </command>
			//     <command>
			//         <name>home</name>
			//         <jspName>home.jsp</jspName>
			//     </command>
			//   </application>
			
			Node doc     = null;
			
			boolean appRootNodeFound = false;
			
			// find the app's root node.  In this case it's the node named "application"
			NodeList children = m_controlDoc.getChildNodes();
			int nbrChildren = children.getLength();
			// Only the first direct child named "application" is used. A document without one
			// leaves the table empty, and every command then maps to the error page.
			for (int i = 0; !appRootNodeFound && i < nbrChildren; i++)
			{
				Node child = children.item( i );
				String nodeName = child.getNodeName();
				
				if ( ROOT_NODE_NAME.equals( nodeName ) ) 
				{
					appRootNodeFound = true;
					doc = child;	// save me
				}					
			}

			// If we found the root, cache any commands we find.  Remember a command node looks like this:
			//   <command>
			//     <name>logon</name>
			//     <jspName>logon.jsp</jspName>
			//     <authenticate>false</authenticate>
			//	 </command>
			if (doc != null)
			{
				children = doc.getChildNodes();
				nbrChildren = children.getLength();

				for (int i = 0; i < nbrChildren; i++)
				{
					Node child = children.item( i );
					if ( CMD_NODE_NAME.equals( child.getNodeName() ) )
					{
						// Get the command node's name node
						String key = null;
						
						NodeList cmdNodeKids = child.getChildNodes();
						int nbrCmdNodeKids = cmdNodeKids.getLength();
						
						// Only the first name child with a text value is used. If two commands
						// share a name, the later one replaces the earlier one.
						for (int j = 0; key == null && j < nbrCmdNodeKids; j++)
						{
							Node cmdChild = cmdNodeKids.item( j );
							if (CMD_SUBNODE_NAME_NAME.equals( cmdChild.getNodeName() ) )
							{
								Node data = cmdChild.getFirstChild();
								if ( data != null)
								{
									key = data.getNodeValue();
									if (key != null)
										m_cmds.put( key, child );
								}	
							}
						}
					}
				}
			}
		}
	}

	// Helper method that maps a cmd to the associated JSP and other parameters.  This is done via the command nodes in the XML document 
	protected void getCmdInfo( String cmd, HttpServletRequest req )
	{
		boolean errorFound = false;
		// Reset first so a failed lookup cannot carry over the page or authentication flag from an
		// earlier request.
		m_cmd = null;
		m_cmdJspPage = "";
		m_cmdAuthenticate = true;

		// default "home" if none specified
		if ( cmd == null )
			cmd = "home";

		m_cmd = cmd;

		Node cmdNode = getCmdNode( m_cmd );
		if ( cmdNode == null )
		{
			errorFound = true;
			req.setAttribute("javax.servlet.jsp.jspException",
				new Exception("Unable to map command (" + cmd + ") to process.")); 
		}
		else
		{
			m_cmdJspPage = getNodeValue( cmdNode, CMD_SUBNODE_JSP_NAME );
			if (m_cmdJspPage == null)
			{
			
				errorFound = true;
				req.setAttribute("javax.servlet.jsp.jspException",
					new Exception("Unable to map command (" + m_cmd + ")  to jsp."));
			}

			// Allow the app to execute the command w/o an associated user/userId (Ex: for logging in)
			String authenticate = getNodeValue( cmdNode, CMD_SUBNODE_AUTHENTICATE_NAME );
			if (authenticate != null)
			{	// Assume TRUE, trap FALSE
				if (authenticate.toLowerCase().equals( "false" ))
				{
					m_cmdAuthenticate = false;
				}
			}

		}

		// If anything was messed up above, it will be reported to a standard error page...
		if ( errorFound )
		{   
			// Both mapping failures end here, with the exception left in the request attribute for
			// the error page to show.
			m_cmdJspPage = getErrorPage();
		}
	}
	
	
	// get the command parameter passed in the URL/request
	protected void getCmdInfo( HttpServletRequest req )
	{
		getCmdInfo( req.getParameter( REQ_CMD_PARAM ), req );
	}

	// Reloads the control document and command cache when none is loaded yet or the control file has changed
	protected void refreshControls() throws ServletException
	{
		if (m_controlFile != null && m_controlFileName != null)
		{
			// File.lastModified() is 0 when the file is missing or unreadable. In that case every
			// call reloads, and the load returns null until the file appears.
			if (m_controlDoc == null || m_controlFileLastModified == 0 || 
				m_controlFile.lastModified() > m_controlFileLastModified)
			{
				// The timestamp is recorded before parsing. If parsing fails the document is null,
				// and the next call still retries because of the null check above.
				setControlFileLastModified( m_controlFile.lastModified() );
				setControlDoc( getControlDocument( m_controlFileName ) );
				storeCmds();
			}
		}
	}


	/////////////////////////////////
	// Javax.servlet.http.servlet base class overrides 
	/////////////////////////////////

	public void init(ServletConfig s) throws ServletException
	{
		super.init(s);

		// Get JSP error page 
		setErrorPage( getInitParameter( INIT_PARAM_ERROR_PAGE ) );

		// Control file 
		setControlFileName( getInitParameter( INIT_PARAM_CONTROL_FILE_NAME ) );
		// Without this init parameter no file is set, and refreshControls() loads nothing, so
		// every command maps to the error page.
		if ( m_controlFileName != null )
		{	
			setControlFile( new File(m_controlFileName) );
		}
		
		// The command to execute upon unsuccessful authentication (should be typically the first screen of the app) 
		String authFailedCmd = getInitParameter( INIT_PARAM_AUTHENTICATION_FAILED_CMD );
		if ( authFailedCmd != null )
		{
			// A blank value keeps the default "home".
			authFailedCmd = authFailedCmd.trim();
			if (authFailedCmd.length() > 0)
			{	
				m_authenticationFailedCmd = authFailedCmd;
			}
		}		
		
		// Auto refresh controls (reload the Control file when it changes) 
		String autoRefresh = getInitParameter( INIT_PARAM_AUTO_REFRESH_CONTROLS );
		if ( autoRefresh != null )
		{	
			// Any value that ends in "true", ignoring case, turns on refresh. For example, both
			// "TRUE" and "yestrue" qualify.
			if (autoRefresh.toLowerCase().endsWith("true"))
			{
				setAutoRefreshControls( true );
			}	
		}
	
		refreshControls();
	}
	
	// Helper for service() when deciding if authentication succeeded.  A command node may have an "authenticate" node,
	// which, if set to FALSE, keeps the user from needing to be logged in to execute that command (like the logon command itself).
	public boolean userAuthenticated( HttpServletRequest req )
	{
		boolean success = true;
		
		if ( m_cmdAuthenticate )
		{	
			// getSession() creates a session if there is none. The attribute must be a String or
			// this cast throws.
			String userId = (String)req.getSession().getAttribute("userId");			
			if ( userId == null )
				success = false;
		}
		
		return success;
	}

	// Called on every request.
	public void service (HttpServletRequest req, HttpServletResponse res )
		throws ServletException, IOException
	{
		String jspPage;

		// The per-request fields m_cmd, m_cmdJspPage and m_cmdAuthenticate are shared by all
		// requests, so refreshing, lookup, the authentication check and reading the JSP name must
		// all happen under one lock. The page is copied to a local so the forward can run outside
		// the lock.
		synchronized (this)
		{
			if ( isAutoRefreshControls() )
			{	
				refreshControls();
			}

			// Determine the destination JSP page, authenticating if necessary
			getCmdInfo( req );
			if ( !userAuthenticated( req ) )
			{	
				// On failed authentication, go to the configured cmd instead of the requested command. 
				getCmdInfo( m_authenticationFailedCmd, req );
			}

			jspPage = m_cmdJspPage;
		}

		// With no error page configured, the container reports the mapping error
		if ( jspPage.length() == 0 )
		{
			res.sendError( HttpServletResponse.SC_NOT_FOUND, ((Exception)req.getAttribute("javax.servlet.jsp.jspException")).getMessage() );
			return;
		}

		// pass the request along to the jsp
		getServletContext().getRequestDispatcher( jspPage ).forward(req, res);
	}
	
	
	/////////////////////////////
	// Control document loading 
	///////////////////////////////
	
	Document getControlDocument(String fileName)
	{
		// Every failure is printed and yields null instead of an exception, which leaves the
		// command table empty.
		Document doc = null;

		// Open the file
		FileReader reader = null;
		try
		{
			reader = new FileReader(fileName);
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Exception: " + e.getMessage());
			e.printStackTrace();
			return null;
		}

		catch (IOException ioe)
		{
			System.out.println("Exception: " + ioe.getMessage());
			ioe.printStackTrace();
			return null;
		}

		// Create the builder and parse the file
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;

		// Keep external entities from being resolved; parsers without these features parse as before
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException ignored)
		{
		}

		try
		{
			builder = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException pce)
		{
			System.out.println("Exception: " + pce.getMessage());
			pce.printStackTrace();
			return null;
		}

		InputSource inSource = new InputSource(reader);

		try
		{
			doc = builder.parse(inSource);
		}
		catch (IOException ioe)
		{
			System.out.println("Exception: " + ioe.getMessage());
			ioe.printStackTrace();
		}
		catch (SAXException se)
		{
			System.out.println("Exception: " + se.getMessage());
			se.printStackTrace();
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException ignored)
			{
			}
		}
		return doc;
    }
	
}
