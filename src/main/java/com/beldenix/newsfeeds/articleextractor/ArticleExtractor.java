/*
 * Pulls an article's body text out of a parsed jsoup page, trying three sources in order. First
 * comes a JSON-LD articleBody string, then the first of a few selectors whose element has enough
 * text, then the element holding the most long paragraphs. The constructor runs this search and
 * records which method matched in schema. getArticle then turns the chosen element into plain text
 * with HtmlToPlainText, or keeps the JSON string, and strips stray bullets, newlines and spaces
 * from both ends.
 */
package com.beldenix.newsfeeds.articleextractor;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class ArticleExtractor {

  private enum SCHEMAS { CUSTOM, JSON, HTML }

  /**
   * Length in characters from which a <p> counts toward its parent.
   */
  private int minParagraphLength = 100;
  /**
   * A selector match must have more than this many characters of text to be accepted.
   */
  private int minBodyLength = 200;
  private SCHEMAS schema = SCHEMAS.CUSTOM;
  private String[] articleSelectors = {
      "[itemprop=articleBody]",
      "[property=articleBody]",
      "#articleContent"
  };
  private String jsonArticleKey = "articleBody";
  /**
   * Each string is a set of characters stripped from both ends of the result, not a sequence.
   */
  private String[] stripChars = {
      "*\n "
  };
  private Element articleElement = null;
  private String article = "";

  public ArticleExtractor(Document document) {
    if (!parseJsonLd(document) && !extractFromSelectors(document)) {
      extractFromParagraphs(document);
    }
  }

  /**
   * Counts, per parent element, the paragraphs of at least minParagraphLength characters and picks
   * the parent with the highest count. On a tie the earliest parent wins, because only a strictly
   * larger count replaces it. For example, parent A with two long paragraphs and parent B with
   * three gives B.
   */
  private void extractFromParagraphs(Document document) {
    Elements parents = new Elements();
    ArrayList<Integer> counts = new ArrayList<>();
    Elements paragraphs = document.select("p");
    if (paragraphs != null && paragraphs.size() != 0) {
      for (Element p : paragraphs) {
        if (p.text().length() >= minParagraphLength) {
          if (!parents.contains(p.parent())) {
            parents.add(p.parent());
            counts.add(1);
          } else {
            int i = parents.indexOf(p.parent());
            counts.set(i, counts.get(i) + 1);
          }
        }
      }
    }
    if (parents.size() != 0) {
      articleElement = parents.get(0);
      int max = 0;
      for (int i = 0; i < counts.size(); ++i) {
        if (max < counts.get(i)) {
          max = counts.get(i);
          articleElement = parents.get(i);
        }
      }
    }
  }

  private boolean extractFromSelectors(Document document) {
    for (int i = 0; i < articleSelectors.length; ++i) {
      articleElement = document.select(articleSelectors[i]).first();
      if (articleElement != null && articleElement.text().length() > minBodyLength) {
        schema = SCHEMAS.HTML;
        return true;
      }
    }
    return false;
  }

  private boolean parseJsonLd(Document document) {
    // Only the first JSON-LD script is read. A body that is not a JSON object, or that lacks
    // articleBody, throws JSONException and falls through to the selectors.
    Element jsonLdElement = document.select("script[type=application/ld+json]").first();
    if (jsonLdElement != null) {
      try {
        JSONObject jsonLd = new JSONObject(jsonLdElement.data());
        article = jsonLd.getString(jsonArticleKey);
        schema = SCHEMAS.JSON;
        return true;
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  public String getArticle() {
    HtmlToPlainText converter = new HtmlToPlainText();
    if (articleElement != null) {
      // CUSTOM means the element came from paragraph counting, so only its paragraphs are kept.
      // HTML converts the whole selector match, and JSON leaves article as parsed.
      if (schema == SCHEMAS.CUSTOM) {
        // Only direct <p> children of the article element are used
        Elements sel = articleElement.select(" > p").not("p:contains(related link),p:contains(comments),p:contains(photo by)");
        // Walks backwards so removing an index does not shift the ones still to be checked.
        for (int i = sel.size() - 1; i >= 0; --i) {
          if (sel.get(i).text().trim().length() == 0) {
            sel.remove(i);
          }
        }
        // Wrapping the kept paragraphs in a fresh div lets the converter traverse them as one
        // element.
        Element div = new Element(Tag.valueOf("div"), "");
        div.append(sel.toString());
        article = converter.getPlainText(div).trim();
      } else if (schema == SCHEMAS.HTML) {
        article = converter.getPlainText(articleElement).trim();
      }
    }
    for (int i = 0; i < stripChars.length; ++i) {
      // For example, "* Intro text\n" becomes "Intro text".
      article = StringUtils.strip(article, stripChars[i]);
    }
    article = article.trim();
    return article;
  }
}
