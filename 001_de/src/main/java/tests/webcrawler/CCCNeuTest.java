/*
 * Runs a fixed chain of GET and POST requests against one web application through a single Apache
 * HttpClient whose cookie store is shared by every step, so each later request carries whatever
 * cookies the earlier responses set. After each request the response body is written to a file
 * under the doc directory by writeToFile, and the cookies held so far are printed. The steps run
 * strictly in order inside one try block: any exception ends the chain at that step and is
 * printed. The client is closed in the finally block whether the chain finishes or not.
 */
package tests.webcrawler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.util.EntityUtils;

public class CCCNeuTest
{
  public static String TEST_VIN = "";
  
  /**
   * Takes no arguments; it runs the whole request chain once.
   */
  public static void main(String[] args)
  {
    fullCommTest();
  }
  
  private static void fullCommTest()
  {    
    String fileName;
    // The path is relative to the working directory and this method never creates it, so the
    // directory must already exist or writeToFile will not produce the file.
    String basePath = "doc" + File.separatorChar + "" + File.separatorChar;

    // One handler serves every request in the chain. It turns each response into its body text
    // whatever the status code, so an error page is saved like any other page.
    ResponseHandler<String> responseHandler = new ResponseHandler<String>()
    {
      @Override
      public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
      {
        response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // EntityUtils.toString reads the whole body, using the entity's charset. A response with
        // no entity yields null.
        return entity != null ? EntityUtils.toString(entity) : null;
      }
    };
    
    // CookieStore instance
    CookieStore cookieStore = new BasicCookieStore();
    // LaxRedirectStrategy also follows redirects that answer a POST, so execute returns the body
    // of the final page. Registering cookieStore as the default store is what lets cookies flow
    // between steps.
    CloseableHttpClient httpclient = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).setDefaultCookieStore(cookieStore).build();
    HttpGet httpGet;
    HttpUriRequest httpPost;
    String responseBody;
    List<Cookie> cookies = null;
    try
    {
      // Start
      httpGet = new HttpGet("https://ccc.hyundai.com/nxui/ccc/index.html");
      System.out.println("Executing request " + httpGet.getRequestLine());
      responseBody = httpclient.execute(httpGet, responseHandler);
      fileName = "step1_startResult.html";
      writeToFile(responseBody, basePath + fileName);
      
      // The same report follows every step, so the console shows how the store grows across the
      // chain.
      cookies = cookieStore.getCookies();
      // An empty store prints a notice instead of a list.
      if(cookies.size() > 0)
      {
        System.out.println("Cookies: ");
        for(Cookie cookie : cookies)
        {
          System.out.println("   " + cookie.toString());
        }
      }
      else
      {
        System.out.println("Keine Cookies im Store");
      }
      
      // Step 2
      
      httpGet = new HttpGet("");
      System.out.println("Executing request " + httpGet.getRequestLine());
      responseBody = httpclient.execute(httpGet, responseHandler);
      fileName = "";
      writeToFile(responseBody, basePath + fileName);
      
      cookies = cookieStore.getCookies();
      if(cookies.size() > 0)
      {
        System.out.println("Cookies: ");
        for(Cookie cookie : cookies)
        {
          System.out.println("   " + cookie.toString());
        }
      }
      else
      {
        System.out.println("Keine Cookies im Store");
      }
      
      // Step 3
    
      String jsession123 = "testsatAAAAA_AAADAS";
      
      // The body is an XML dataset document with one parameter whose value is jsession123. No
      // Content-Type header is set on this request, so StringEntity's default of text/plain
      // applies.
      StringEntity postData = new StringEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
          "<Root xmlns=\"http://www.nexacroplatform.com/platform/dataset\">\n" + 
          "	<Parameters>\n" + 
          "		<Parameter id=\"jsession123\">" + jsession123 + "</Parameter>\n" + 
          "	</Parameters>\n" + 
          "</Root>");
      
      httpPost = RequestBuilder.post().setUri(new URI("https://ccc.hyundai.com/login/loginCheck.do")).setEntity(postData).build();
      System.out.println("Executing request " + httpPost.getRequestLine());
      responseBody = httpclient.execute(httpPost, responseHandler);
      fileName = "step3_loginCheck.html";
      writeToFile(responseBody, basePath + fileName);
      
      cookies = cookieStore.getCookies();
      if(cookies.size() > 0)
      {
        System.out.println("Cookies: ");
        for(Cookie cookie : cookies)
        {
          System.out.println("   " + cookie.toString());
        }
      }
      else
      {
        System.out.println("Keine Cookies im Store");
      }

      // Unlike the previous step, the body is just the jsession123 value, sent with an explicit
      // text/xml type.
      postData = new StringEntity("" + jsession123 + "");
      
      // The Referer header names the start page from the first step.
      httpPost = RequestBuilder.post().setUri(new URI("https://ccc.hyundai.com/login/selectUserLogin.do")).setEntity(postData)
      .setHeader("Content-Type", "text/xml").setHeader("Referer", "https://ccc.hyundai.com/nxui/ccc/index.html")
      .build();
      
      System.out.println("Executing request " + httpPost.getRequestLine());
      responseBody = httpclient.execute(httpPost, responseHandler);
      fileName = "step4_selectUserLogin.html";
      writeToFile(responseBody, basePath + fileName);
      
      cookies = cookieStore.getCookies();
      if(cookies.size() > 0)
      {
        System.out.println("Cookies: ");
        for(Cookie cookie : cookies)
        {
          System.out.println("   " + cookie.toString());
        }
      }
      else
      {
        System.out.println("Keine Cookies im Store");
      }

      // A plain GET; only the cookies collected so far go with it.
      httpGet = new HttpGet("https://ccc.hyundai.com/common/login/sso.do");
      System.out.println("Executing request " + httpGet.getRequestLine());
      responseBody = httpclient.execute(httpGet, responseHandler);
      fileName = "step5_sso.html";
      writeToFile(responseBody, basePath + fileName);
      
      cookies = cookieStore.getCookies();
      if(cookies.size() > 0)
      {
        System.out.println("Cookies: ");
        for(Cookie cookie : cookies)
        {
          System.out.println("   " + cookie.toString());
        }
      }
      else
      {
        System.out.println("Keine Cookies im Store");
      }

      postData = new StringEntity("" + jsession123 + "");
      
      // Built the same way as the selectUserLogin request, with the same body and headers.
      httpPost = RequestBuilder.post().setUri(new URI("https://ccc.hyundai.com/profile/distributor/selectDummy.do")).setEntity(postData)
      .setHeader("Content-Type", "text/xml").setHeader("Referer", "https://ccc.hyundai.com/nxui/ccc/index.html")
      .build();
      
      System.out.println("Executing request " + httpPost.getRequestLine());
      responseBody = httpclient.execute(httpPost, responseHandler);
      fileName = "step6_selectDummy.html";
      writeToFile(responseBody, basePath + fileName);
      
      cookies = cookieStore.getCookies();
      if(cookies.size() > 0)
      {
        System.out.println("Cookies: ");
        for(Cookie cookie : cookies)
        {
          System.out.println("   " + cookie.toString());
        }
      }
      else
      {
        System.out.println("Keine Cookies im Store");
      }
      
      // This request goes to a different host and port. The cookie store sends only those cookies
      // whose domain and path match this target.
      httpGet = new HttpGet("https://service.hyundai-motor.com:444/na/ccc/entry.action");
      System.out.println("Executing request " + httpGet.getRequestLine());
      responseBody = httpclient.execute(httpGet, responseHandler);
      fileName = "step7_entry.action.html";
      writeToFile(responseBody, basePath + fileName);
      
      cookies = cookieStore.getCookies();
      if(cookies.size() > 0)
      {
        System.out.println("Cookies: ");
        for(Cookie cookie : cookies)
        {
          System.out.println("   " + cookie.toString());
        }
      }
      else
      {
        System.out.println("Keine Cookies im Store");
      }

      
    } catch (ClientProtocolException e)
    {
      // ClientProtocolException is caught before the broader IOException, but all three handlers
      // just print the stack trace.
      e.printStackTrace();
    } catch (IOException e)
    {
      e.printStackTrace();
    } catch (Exception e)
    {
      e.printStackTrace();
    } finally
    {
      // Runs on success and failure alike. A failure while closing is printed and not rethrown.
      try
      {
        httpclient.close();
      } catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
   
  
  /**
   * Writes content to filePath with the platform default charset, replacing any existing file. An
   * IOException while opening or writing is caught and dropped, so the caller is never told.
   * Content must not be null, because Writer.write would throw a NullPointerException that is not
   * caught here.
   */
  public static void writeToFile(String content, String filePath)
  {
    File output = new File(filePath);
    BufferedWriter out = null;
    try
    { 
      out = new BufferedWriter(new FileWriter(output));
      out.write(content);
      out.flush();
    }
    catch (IOException e1)
    {
    }
    finally 
    {
      // out stays null when the FileWriter constructor fails, so there is nothing to close.
      if (null != out)
      {
          try
          {
              out.close();
          }
          catch (IOException ignored)
          {
          }
      }
    }
  }
  
}
