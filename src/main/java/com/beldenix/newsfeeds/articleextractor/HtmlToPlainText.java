/*
 * Converts a jsoup element to plain text by walking its nodes depth-first. Text nodes are copied,
 * and list items start a new " * " line. A br adds a newline, and paragraphs and h1 to h5 end with
 * a blank line. The visitor holds the output and is created fresh for each call.
 */
package com.beldenix.newsfeeds.articleextractor;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class HtmlToPlainText {

  public String getPlainText(Element element) {
    PlainTextVisitor visitor = new PlainTextVisitor();
    NodeTraversor.traverse(visitor, element);
    return visitor.toString();
  }

  private class PlainTextVisitor implements NodeVisitor {
    private StringBuilder builder;

    PlainTextVisitor() {
      builder = new StringBuilder();
    }

    /**
     * A lone space is dropped at the start or right after a space or newline, so separator spaces
     * do not pile up. Any other text, including newlines, is appended as is.
     */
    private void append(String text) {
      if (text.equals(" ")) {
        if (builder.length() == 0) {
          return;
        }
        if (StringUtil.in(builder.substring(builder.length() - 1),
            " ",
            "\n")) {
          return;
        }
      }
      builder.append(text);
    }

    @Override
    public void head(Node node, int depth) {
      String name = node.nodeName();
      if (node instanceof TextNode) {
        append(((TextNode) node).text());
      } else if (name.equals("li")) {
        append("\n * ");
      }
    }

    @Override
    public void tail(Node node, int depth) {
      String name = node.nodeName();
      if (name.equals("br")) {
        append("\n");
      } else if (StringUtil.in(name, "p", "h1", "h2", "h3", "h4", "h5")) {
        append("\n\n");
      }
    }

    @Override
    public String toString() {
      return builder.toString();
    }
  }
}
