/*
 * Logs in to a web portal by walking a chain of single sign-on pages, posts a vehicle lookup and
 * logs out again, all started from the constructor. One HttpClient with a shared cookie store
 * carries the session from step to step. Most pages are checked for an expected title or text, and
 * where the check fails the JVM is stopped with System.exit. Wherever a page holds a form to pass
 * on, its action and hidden inputs are replayed as the next POST. Every response body is saved
 * under log/etis by writeToFile. The class is its own ResponseHandler. main does no network work
 * at all: it parses a saved lookup page offline with EtisVehicle and prints it as JSON.
 */
package tests.webcrawler;

import de.renvofen.commons.Utils;
import de.bravania.client.dms.tools.ford.etis.EtisVehicle;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;
import org.jsoup.select.Elements;

public class EtisTest implements ResponseHandler<String>
{
  public static String TEST_VIN = "";
  /**
   * Sent as the userid form field in the login step.
   */
  public static String USERNAME = "example-user";
  /**
   * Sent Base64-encoded in the login POST.
   */
  public static String PASSWORD = "CHANGE_ME";
  /**
   * Added as the user-agent header on every request.
   */
  public static String USER_AGENT = "Mozilla/5.0";
  
  /**
   * Never constructs EtisTest, so no request is sent. It only reads a previously saved step 7 page
   * from an absolute path, parses it with Jsoup as UTF-8 and hands the document and TEST_VIN to
   * EtisVehicle.parse.
   */
  public static void main(String[] args) throws Exception
  {
    File input = new File("/daten/workspaces/pridanex/client/log/etis/20200311/step7_vehicleSelection.html");
    Document doc = Jsoup.parse(input, "UTF-8");

    EtisVehicle vehicle = EtisVehicle.parse(TEST_VIN, doc);
    
    System.out.println(vehicle.toJSON().toString(2));
  }

  
  
  
  
  
  /**
   * handleResponse sets this on each call, so the raw response of the latest request, with its
   * status and headers, stays reachable on the thread that ran it.
   */
  private ThreadLocal<HttpResponse> response = new ThreadLocal<HttpResponse>();
  
  /**
   * Creating an instance runs the whole online sequence. That means blocking network I/O, and it
   * may end the JVM.
   */
  public EtisTest()
  {
    fullCommTest();
  }

  /**
   * Passed as the handler to every execute call. It stores the response first and then returns the
   * body text, or null when there is no entity.
   */
  @Override
  public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
  {
    this.response.set(response);

    HttpEntity entity = response.getEntity();
    return entity != null ? EntityUtils.toString(entity) : null;
  }

  private void fullCommTest()
  {    
    // Created up front. If the directory already exists, mkdirs just returns false and that result
    // is ignored.
    File basePath = new File("log" + File.separatorChar + "etis");
    basePath.mkdirs();
    
    
    
    CookieStore cookieStore = new BasicCookieStore();
    // The STANDARD cookie spec parses cookies the modern RFC 6265 way. The lax redirect strategy
    // also follows redirects after the form POSTs, so each execute returns the body of the final
    // page.
    CloseableHttpClient httpclient = HttpClientBuilder.create().setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build()).setRedirectStrategy(new LaxRedirectStrategy()).setDefaultCookieStore(cookieStore).build();
    

    HttpUriRequest httpRequest = null;
    RequestBuilder requestBuilder;
    FormElement form;
    List<FormElement> elems;
    Document doc;
    Elements result;
    String responseBody;
    String url;
    try
    {
      /*
       * Schritt 1. Startseite aufrufen */
      {
        url = "https://www.eufmcdealer.dealerconnection.com/sites/deu/0/Seiten/default.aspx";
        requestBuilder = RequestBuilder.get(url);
        httpRequest = requestBuilder.build();
        httpRequest.addHeader("user-agent", USER_AGENT);
        httpRequest.addHeader("Accept-Language", "");
        System.out.println("Executing request " + httpRequest.getRequestLine());
        responseBody = httpclient.execute(httpRequest, this);
        writeToFile(responseBody, basePath, "step1_startResult.html");
        // <title>Working...</title>
        if(!responseBody.contains("<title>Working...</title>"))
        {
          // A page without the expected title stops the program with status 1, before any parsing
          // is tried.
          System.err.println("Unbekannte Seite");
          System.exit(1);
        }
        doc = Jsoup.parse(responseBody);
        result = doc.getAllElements();
         
        elems = result.forms();
        // The first page must hold exactly one form. Its action and hidden fields are replayed the
        // way a browser would submit it.
        if(elems.size() != 1)
        {
          System.err.println("Abbruch. Kein Form gefunden");
          System.exit(1);
        }
        System.out.println("Login-Step 1/6 Erfolgreich");
        
        form = elems.get(0);

        url = form.attr("action");
        requestBuilder = RequestBuilder.post(url);
        // Only hidden inputs are copied. With parameters and no entity, RequestBuilder sends them
        // as a form-urlencoded POST body.
        result = form.getElementsByTag("input").select("input[type=hidden]");
        for(int i = 0; i < result.size(); i++)
        {
          Element elem = result.get(i);
          requestBuilder.addParameter(elem.attr("name"), elem.attr("value"));
        }
        httpRequest = requestBuilder.build();
        httpRequest.addHeader("user-agent", USER_AGENT);
        httpRequest.addHeader("Accept-Language", "");
        System.out.println("Executing request " + httpRequest.getRequestLine());
        responseBody = httpclient.execute(httpRequest, this);
        writeToFile(responseBody, basePath, "step2_autoPostFormuar.html");

        // <title>Web Single Login</title>
        if(!responseBody.contains("<title>Web Single Login</title>"))
        {
          // Each later block repeats this check against that page's own expected title.
          System.err.println("Unbekannte Seite");
          System.exit(1);
        }
        doc = Jsoup.parse(responseBody);
        result = doc.getAllElements();
        elems = result.forms();
        if(elems.size() != 1)
        {
          System.err.println("Abbruch. Kein Form gefunden");
        }
        System.out.println("Login-Step 2/6 Erfolgreich");
        // This form is kept past the end of the block. Step 2 reuses its hidden inputs, so the
        // blocks must run in this order.
        form = elems.get(0);        
      }

      
      
      /*
       * Schritt 2. POST mit den LoginDaten abschicken
       */
      {
        // Unlike the other form steps, the target is a fixed URL rather than the form's action
        // attribute.
        url = "https://www.wslx.dealerconnection.com/auth.cgi";
        requestBuilder = RequestBuilder.post().setUri(new URI(url));
        result = form.getElementsByTag("input").select("input[type=hidden]");
        for(int i = 0; i < result.size(); i++)
        {
          Element elem = result.get(i);
          requestBuilder.addParameter(elem.attr("name"), elem.attr("value"));
        }
        // The credentials are added after the hidden fields taken from the login form.
        requestBuilder.addParameter("userid",  USERNAME);
        // Password is sent Base64 encoded
        requestBuilder.addParameter("",  new String(Utils.encodeBase64(PASSWORD.getBytes())));
        
        httpRequest = requestBuilder.build();
        httpRequest.addHeader("user-agent", USER_AGENT);
        httpRequest.addHeader("Accept-Language", "");
        System.out.println("Executing request " + httpRequest.getRequestLine());
        responseBody = httpclient.execute(httpRequest, this);
        writeToFile(responseBody, basePath, "step3_postLogin.html");

        // <title>WSL Authentication Status</title>
        if(!responseBody.contains("<title>WSL Authentication Status</title>"))
        {
          System.err.println("Unbekannte Seite");
          System.exit(1);
        }
        doc = Jsoup.parse(responseBody);

        
        // DEALER-WSLXauthSuccess1
        result = doc.select("div[id=DEALER-WSLXauthSuccess1] > center");
        // Success is decided by a case-insensitive match of the whole text of the center element
        // in the success div. Any other wording counts as a failed login.
        if(!"Ihre Anmeldung war erfolgreich.".equalsIgnoreCase(result.text()))
        {
          System.err.println("Die Anmeldung war nicht erfolgreich");
          System.exit(1);
        }
        // DEALER-WSLXauthSuccess
        result = doc.select("tr[id=DEALER-WSLXauthSuccess] > td > div > center:contains(Sie werden automatisch aufgefordert)");
        // f parses month abbreviations in the JVM's default locale, so on a locale whose
        // abbreviations differ, parse throws a ParseException. The catch-all handler below prints
        // it.
        SimpleDateFormat f = new SimpleDateFormat("MMM dd, yyyy");
        SimpleDateFormat f2 = new SimpleDateFormat("dd.MM.yyyy");

        // The lazy prefix makes group 1 the first run of a non-space word, a space, a one- or
        // two-digit day, a comma and a four-digit year. That run is then fed to f.
        Pattern p = Pattern.compile(".*?(\\S+ \\d{1,2}, \\d{4}).*"); // Datum wie f
        Matcher m = p.matcher(result.text()); // get a matcher object
        if(!m.matches())
        {
          System.err.println("Ablaufdatum des Passworts nicht gefunden");
          System.exit(1);
        }
        Date passwordWechselAm = f.parse(m.group(1));
        System.out.println("Login-Step 3/6 Erfolgreich. Passwort gültig bis " + f2.format(passwordWechselAm));        
      }
      
      
      
      /* 
       * Schritt 3. Weiterleitung zum Sso und dort dann direkt zu entryPage
       * */
      {
        // Sent with no form data; the login cookies stored by the previous steps are what this
        // request carries.
        url = "https://www.wslx.dealerconnection.com/Federation/idpLogin.cgi";
        requestBuilder = RequestBuilder.get(url);
        httpRequest = requestBuilder.build();
        httpRequest.addHeader("user-agent", USER_AGENT);
        httpRequest.addHeader("Accept-Language", "");
        System.out.println("Executing request " + httpRequest.getRequestLine());
        responseBody = httpclient.execute(httpRequest, this);
        writeToFile(responseBody, basePath, "step4_idpLogin.html");

        // <title>WSL Cookie to ADFS Claim</title>
        if(!responseBody.contains("<title>WSL Cookie to ADFS Claim</title>"))
        {
          System.err.println("Unbekannte Seite");
          System.exit(1);
        }
        doc = Jsoup.parse(responseBody);
        result = doc.getAllElements();        
        elems = result.forms();
        if(elems.size() != 1)
        {
          System.err.println("Abbruch. Kein Form gefunden");
        }
        System.out.println("Login-Step 4/6 Erfolgreich");
        form = elems.get(0);

        // The next target comes from the form's action attribute. A value that is not a valid URI
        // makes new URI throw, which ends the sequence through the catch blocks.
        url = form.attr("action");
        requestBuilder = RequestBuilder.post().setUri(new URI(url));
        result = form.getElementsByTag("input").select("input[type=hidden]");
        for(int i = 0; i < result.size(); i++)
        {
          Element elem = result.get(i);
          requestBuilder.addParameter(elem.attr("name"), elem.attr("value"));
        }
        httpRequest = requestBuilder.build();
        httpRequest.addHeader("user-agent", USER_AGENT);
        httpRequest.addHeader("Accept-Language", "");
        
        System.out.println("Executing request " + httpRequest.getRequestLine());
        responseBody = httpclient.execute(httpRequest, this);
        writeToFile(responseBody, basePath, "step5_postIdpLogin.html");
        
        // <title>Working...</title>
        if(!responseBody.contains("<title>Working...</title>"))
        {
          System.err.println("Unbekannte Seite");
          System.exit(1);
        }
        doc = Jsoup.parse(responseBody);
        result = doc.getAllElements();
        elems = result.forms();
        if(elems.size() != 1)
        {
          System.err.println("Abbruch. Kein Form gefunden");
        }
        System.out.println("Login-Step 5/6 Erfolgreich");
        form = elems.get(0);
        

        // Same replay as above, this time for the form on the page returned by the previous POST.
        url = form.attr("action");
        requestBuilder = RequestBuilder.post().setUri(new URI(url));
        result = form.getElementsByTag("input").select("input[type=hidden]");
        for(int i = 0; i < result.size(); i++)
        {
          Element elem = result.get(i);
          requestBuilder.addParameter(elem.attr("name"), elem.attr("value"));
        }
        httpRequest = requestBuilder.build();
        httpRequest.addHeader("user-agent", USER_AGENT);
        httpRequest.addHeader("Accept-Language", "");
        
        System.out.println("Executing request " + httpRequest.getRequestLine());
        responseBody = httpclient.execute(httpRequest, this);
        writeToFile(responseBody, basePath, "step6_landingPage.html");
        
        // Both texts must appear on the landing page for the login to count as done.
        if(!(responseBody.contains("Startseite Homepage") && responseBody.contains("CDS-Anwendungsmenü")))
        {
          System.err.println("Nicht erfolgreich eingeloggt");
          System.exit(0);
        }
        System.out.println("Login-Step 6/6 Erfolgreich");
        System.out.println("Erfolgreich eingeloggt");
      }
            
      

      /*
       * Schritt 4. POST mit Vin Daten abschicken
       */
      {
        url = "http://etis.dealerconnection.com/vehicleSelection.do";
        // Two form fields are posted, the second carrying TEST_VIN. The response is only saved,
        // not checked; it is the page main later parses offline.
        requestBuilder = RequestBuilder.post(url);
        requestBuilder.addParameter("lookupType", "");
        requestBuilder.addParameter("",  TEST_VIN);
        
        httpRequest = requestBuilder.build();
        httpRequest.addHeader("user-agent", USER_AGENT);
        httpRequest.addHeader("Accept-Language", "");
        System.out.println("Executing request " + httpRequest.getRequestLine());
        responseBody = httpclient.execute(httpRequest, this);
        writeToFile(responseBody, basePath, "step7_vehicleSelection.html");
      }

      
      
      /* 
       * Schritt 5: ausloggen */
      {
        System.out.println("Ausloggen und beenden");
        // A GET to the logout page ends the session, and the result is checked for the sign-off
        // text.
        url = "https://www.eufmcdealer.dealerconnection.com/pages/Logout.aspx";
        requestBuilder = RequestBuilder.get(url);
        httpRequest = requestBuilder.build();
        httpRequest.addHeader("user-agent", USER_AGENT);
        httpRequest.addHeader("Accept-Language", "");
        System.out.println("Executing request " + httpRequest.getRequestLine());
        responseBody = httpclient.execute(httpRequest, this);
        writeToFile(responseBody, basePath, "step99_logout.html");
        if(!responseBody.contains("Sie haben sich erfolgreich abgemeldet"))
        {
          System.err.println("Nicht erfolgreich ausgeloggt");
          System.exit(0);
        }
        System.out.println("Erfolgreich abgemeldet");
      }
    }
    catch(ClientProtocolException e)
    {
      // Exceptions are printed and end the sequence. The System.exit calls above skip these
      // handlers and the finally block, so the client is not closed on those paths.
      e.printStackTrace();
    }
    catch(IOException e)
    {
      e.printStackTrace();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        httpclient.close();
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
    }

  }


  /**
   * Saves each page into a subdirectory of filePath named by formatting the current time with sdf.
   * The subdirectory is created if needed and any existing file is replaced. An IOException while
   * opening or writing is dropped silently.
   */
  public static void writeToFile(String content, File filePath, String fileName)
  {
    SimpleDateFormat sdf = new SimpleDateFormat("");
    File basePath = new File(filePath, sdf.format(new Date()));
    basePath.mkdirs();
    
    File output = new File(basePath, fileName);
    BufferedWriter out = null;
    try
    {
      out = new BufferedWriter(new FileWriter(output));
      out.write(content);
      out.flush();
    }
    catch(IOException e1)
    {
    }
    finally
    {
      // Close is skipped when the FileWriter could not be opened; a failure while closing is
      // ignored.
      if(null != out)
      {
        try
        {
          out.close();
        }
        catch(IOException ignored)
        {
        }
      }
    }
  }

}
