/*
 * Reads a page's language, title, description, image URL and source from a parsed jsoup document,
 * preferring Open Graph meta tags. Each parse method takes the trimmed content attribute of the
 * first matching meta tag and otherwise keeps its field's default. The exceptions are the title
 * and source name, which fall back to the page's <title> and to the host. Source packs a name and
 * URL into one string joined by ☆, so it can be stored as text and rebuilt.
 */
package com.beldenix.newsfeeds.articleextractor;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;

public class Metadata {

  public static class Source {
    public String name;
    public String url;

    public Source() {
      name = "";
      url = "";
    }

    public void fromString(String source) {
      int i = source.indexOf("☆");
      if (i != -1) {
        name = source.substring(0, i);
        url = source.substring(i + 1);
      } else {
        url = source;
        name = source;
      }
    }

    @NonNull
    @Override
    public String toString() {
      return name + "☆" + url;
    }

    @Override
    public Source clone() {
      return (new Source(this.toString()));
    }

    public Source(String source) {
      fromString(source);
    }
  }

  private String language = "";
  private String title = "";
  private String imageUrl = "";
  private String description = "";
  private Source source = new Source();

  public Metadata(Document document) {
    // Takes the lang attribute of the first <html> element, or "" when it has none.
    language = document.select("html").first().attr("lang");
    parseTitle(document);
    parseDescription(document);
    parseSource(document);
    parseImageUrl(document);
  }

  private String extractHost(String url) {
    String host = "";
    try {
      host = new URI(url).getHost();
      if (host.startsWith("www.")) {
        host = host.substring(4);
      }
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }
    return host;
  }

  private void parseDescription(Document document) {
    // description
    Node e = document.select("meta[property=og:description]").first();
    if (e != null) {
      description = e.attr("content").trim();
    }
  }

  private void parseImageUrl(Document document) {
    // image
    Node e = document.select("meta[property=og:image]").first();
    if (e != null) {
      imageUrl = e.attr("content").trim();
    }
  }

  private void parseSource(Document document) {
    // source
    Node e = document.select("meta[property=og:site_name]").first();
    source.url = getDomain(document.location());
    if (e != null) {
      source.name = e.attr("content").trim();
    } else {
      source.name = extractHost(document.location());
    }
  }

  private void parseTitle(Document document) {
    // title
    Node e = document.select("meta[property=og:title]").first();
    if (e != null) {
      title = e.attr("content").trim();
      // An empty og:title falls back to the page's <title>, as a missing one does; no <title>
      // gives "".
      if (title.length() == 0) {
        title = document.title().trim();
      }
    } else {
      title = document.title().trim();
    }
  }

  public static String getDomain(String url) {
    String result = "";
    try {
      result = new URL(url).getHost();
      int domainPos = url.indexOf(result, 0);
      result = url.substring(0, domainPos + result.length());
    } catch (MalformedURLException e) {
    }
    return result;
  }

  public String getDescription() {
    return description;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getLanguage() {
    return language;
  }

  public Source getSource() {
    return source;
  }

  public String getTitle() {
    return title;
  }
}
