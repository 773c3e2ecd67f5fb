/*
 * Talks to a remote high-score service and shows the ten best entries in an Android dialog. show
 * first calls getScores, which posts the board id and returns the reply as XML text or a built-in
 * error document. It then parses the highscore elements into a ten-row table and fills the
 * highscore layout through showScore. When the given score beats the tenth entry, the dialog adds
 * a name field and a Submit button whose click calls submitScore. submitScore builds an XML
 * request, encrypts it with MCrypt using the caller's iv and key, and posts it as hex in the query
 * string. Both requests run synchronously on the calling thread.
 */
package com.prilavik.google.sponges;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ScoreBoard {
	/**
	 * Set once in the constructor; every request this board sends uses them.
	 */
	private String webServiceURL;
	private int boardID;
	private String boardName;
	private String authCode;
	
	public ScoreBoard (String serviceURL, int id, String name, String code) {
		webServiceURL = serviceURL;
		boardID = id;
		boardName = name;
		authCode = code;
	}
	
	/**
	 * Returns the raw reply body, or null when building, encrypting or sending the request throws
	 * anything, since every exception is caught and only printed. The caller in show treats any
	 * body other than exactly "<accept>true</accept>" as a failure.
	 */
	public String submitScore(String iv, String key, String player, int score){
		String returnString = null;
		try {
			String request = "<submit><boardid>" + boardID + "</boardid>" +
				"<name>" + escapeXml(player) + "</name><score>" + score +
				"</score><boardname>" + boardName + "</boardname>" +
				"<authcode>" + authCode + "</authcode></submit>";
			// The iv and key are passed in from show; the encrypted bytes are turned into hex text
			// so they can be placed in the URL query string.
			MCrypt mc = new MCrypt(iv, key);
			String encrypted = MCrypt.bytesToHex(mc.encrypt(request));
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// The whole payload travels in the query string of a POST that has no body.
			HttpPost httpPost = new HttpPost(webServiceURL + "?request=" + encrypted);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			returnString = EntityUtils.toString(entity);
			
			if (returnString.equals("<accept>true</accept>")) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return returnString;
	}
	
	// Keeps a player name from adding its own elements to the request
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// "&" must be replaced first, or the "&" of each added "&lt;" and "&gt;" would be escaped
		// again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Fetches the board's scores with type=a and returns the body text. It never throws: each
	 * caught exception leaves a small results document with status="error" and no highscore
	 * elements, so show then draws ten blank rows.
	 */
	public String getScores () {
		// Default reply; it is also what is returned when an UnsupportedEncodingException is
		// caught, because that catch leaves ret unchanged.
		String ret = "<results status=\"error\"><msg>Can't connect to server. Unsupported Encoding.</msg></results>"; 
		// UnsupportedEncodingException and MalformedURLException are both IOExceptions, so their
		// catches must stay ahead of the IOException catch.
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(webServiceURL + "?request=" + boardID + "&type=a");
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			ret = EntityUtils.toString(entity);
		} catch (UnsupportedEncodingException e2) {
		} catch (MalformedURLException e2) {
			ret = "<results status=\"error\"><msg>Can't connect to server. Malformed URL.</msg></results>";
		} catch (IOException e2) {
			ret = "<results status=\"error\"><msg>Can't connect to server</msg></results>";
		}
		
		return ret;
	}
	
	/**
	 * Blocks on getScores before building the dialog. A score of -1 hides the your-score line and
	 * gets no Submit button.
	 */
	public void show (Context context, int score, String iv, String key) {
		String wsResult = getScores();
		
		// Parse XML
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DOCTYPE declarations so the response cannot pull in external entities
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Parser does not support the feature; keep its defaults
		}
		// Row i holds rank i+1, player and score; blanks mark rows the reply did not fill, and
		// showScore prints them as Unknown and Unscored.
		String[][] scores = new String[10][3];
		for (int i = 0; i < scores.length; i++) {
			scores[i][0] = "" + (i + 1);
			scores[i][1] = "";
			scores[i][2] = "";
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			// getBytes encodes with the platform default charset, and the parser then reads those
			// bytes back.
			InputStream resultStream = new ByteArrayInputStream(wsResult.getBytes());
			// A reply that is not well-formed XML throws SAXException here; it is printed below
			// and all rows stay blank.
			Document doc = db.parse(resultStream);
			
			Element docEle = doc.getDocumentElement();
			
			NodeList hiscoreList = docEle.getElementsByTagName("highscore");
			// Entries fill rows in document order; those past the tenth are not shown.
			for (int c = 0; c < hiscoreList.getLength() && c < scores.length; c++) {
				Node hiscoreNode = hiscoreList.item(c);
				NodeList children = hiscoreNode.getChildNodes();
				for (int g = 0; g < children.getLength(); g++) {
					Node tempNode = children.item(g);
					String nodeName = tempNode.getNodeName();
					// An empty child, such as the player of a score sent with a blank name, has no
					// first child: its row keeps the blank that prints as "Unknown". The white space
					// text of an indented response has none either and is passed over.
					Node dataNode = tempNode.getFirstChild();
					if (dataNode == null) {
						continue;
					}
					String nodeValue = dataNode.getNodeValue();
					
					// Only player and score children are kept; any other child name is ignored,
					// and a later duplicate overwrites an earlier one in the same row.
					if (nodeName.equals("player")) {
						scores[c][1] = nodeValue;
					}
					else if (nodeName.equals("score")) {
						scores[c][2] = nodeValue;
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Prepare view
		LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View hiScore = lf.inflate(R.layout.highscore, null);
		TextView score1 = (TextView) hiScore.findViewById(R.id.score1);
		showScore(score1, 1, scores[0][1], scores[0][2]);
		TextView score2 = (TextView) hiScore.findViewById(R.id.score2);
		showScore(score2, 2, scores[1][1], scores[1][2]);
		TextView score3 = (TextView) hiScore.findViewById(R.id.score3);
		showScore(score3, 3, scores[2][1], scores[2][2]);
		TextView score4 = (TextView) hiScore.findViewById(R.id.score4);
		showScore(score4, 4, scores[3][1], scores[3][2]);
		TextView score5 = (TextView) hiScore.findViewById(R.id.score5);
		showScore(score5, 5, scores[4][1], scores[4][2]);
		TextView score6 = (TextView) hiScore.findViewById(R.id.score6);
		showScore(score6, 6, scores[5][1], scores[5][2]);
		TextView score7 = (TextView) hiScore.findViewById(R.id.score7);
		showScore(score7, 7, scores[6][1], scores[6][2]);
		TextView score8 = (TextView) hiScore.findViewById(R.id.score8);
		showScore(score8, 8, scores[7][1], scores[7][2]);
		TextView score9 = (TextView) hiScore.findViewById(R.id.score9);
		showScore(score9, 9, scores[8][1], scores[8][2]);
		TextView score10 = (TextView) hiScore.findViewById(R.id.score10);
		showScore(score10, 10, scores[9][1], scores[9][2]);
		TextView yourScore = (TextView) hiScore.findViewById(R.id.yourScore);
		yourScore.setText("Your Score: " + score);
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		// The line is hidden when the tenth score is at least this score, or when score is -1.
		// Example: tenth score "150" with score 150 hides it, while score 151 shows the name
		// field. The tenth score must parse as an int or parseInt throws.
		if (scores[9][2] != "" && Integer.parseInt(scores[9][2]) >= score || score == -1) {
			yourScore.setVisibility(View.GONE);
		}
		else {
			// Declared final so the anonymous click listener can read it.
			final EditText name = (EditText) hiScore.findViewById(R.id.yourName);
			name.setVisibility(View.VISIBLE);
			ad.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int which) {
					name.setEnabled(false);
					// submitScore returns null on failure; equals is called on the literal, so a
					// null reply counts as not saved instead of throwing.
					if (!"<accept>true</accept>".equals(submitScore(iv, key, name.getText().toString(), score))) {
						Toast.makeText(context, "Score not saved", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		// Return only dismisses the dialog, since its listener is null.
		ad.setView(hiScore).setTitle("High Scores").setNegativeButton("Return", null).show();
	}

	/**
	 * The rank is joined straight to "Name:" with no space. Example: rank 3, player "" and score
	 * "120" give "3Name: Unknown", then a tab-indented "Score: 120" on the next line.
	 */
	private void showScore(TextView tv, int number, String player, String theScore){
		tv.setText(number + "Name: " + ((player.equals(""))?"Unknown":player) + "\n\tScore: " + ((theScore.equals(""))?"Unscored":theScore));
	}
}
