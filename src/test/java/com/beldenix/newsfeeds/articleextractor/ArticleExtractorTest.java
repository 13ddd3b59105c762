/*
 * Checks how ArticleExtractor picks an article's text from a parsed page, how HtmlToPlainText lays
 * out block elements, and how Metadata reads language, title, description, image and source. Each
 * test parses its own page, so tests share no state.
 */
package com.beldenix.newsfeeds.articleextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Article text extraction and page metadata. */
@RunWith(RobolectricTestRunner.class)
public class ArticleExtractorTest {
    /**
     * At 85 characters, one copy stays under the 200-character threshold the second test names,
     * while three copies (254 once trimmed) pass it.
     */
    private static final String LONG = "This sentence is part of a paragraph long enough to count as the article's own text. ";

    private static String extract(String html) {
        return new ArticleExtractor(Jsoup.parse(html, "http://www.example.com/news/1.html")).getArticle();
    }

    private static String paragraphs(int count, String text) {
        return ("<p>" + text + "</p>").repeat(count);
    }

    @Test
    public void jsonLdArticleBodyComesFirst() {
        // The JSON-LD articleBody wins over both the itemprop element and the paragraphs, and the
        // surrounding asterisks, spaces and trailing newline are expected to be stripped.
        String html = "<script type=\"application/ld+json\">{\"articleBody\": \"* From JSON-LD *\\n\"}</script>"
                + "<div itemprop=\"articleBody\">" + LONG.repeat(3) + "</div>" + paragraphs(3, LONG);
        assertEquals("From JSON-LD", extract(html));
    }

    @Test
    public void knownSelectorsNeedMoreThan200CharactersElseParagraphsDecide() {
        // JSON-LD that is an array without articleBody gives no text, so the articleContent
        // element decides, and its 254 trimmed characters pass the threshold.
        assertEquals((LONG.repeat(3)).trim(), extract("<script type=\"application/ld+json\">[1]</script>"
                + "<div id=\"articleContent\">" + LONG.repeat(3) + "</div>"));

        String shortSelector = "<div itemprop=\"articleBody\">Short</div>";
        // Div b, with more paragraph text, beats div a. In it the photo credit and the blank
        // paragraph are dropped, the short "tiny" is kept, and kept paragraphs are joined by a
        // blank line.
        String html = shortSelector + "<div id=\"a\">" + paragraphs(1, "A " + LONG) + "</div>"
                + "<div id=\"b\">" + paragraphs(2, "B " + LONG) + "<p>Photo by someone, " + LONG + "</p><p> </p><p>tiny</p></div>";
        assertEquals(("B " + LONG).trim() + "\n\n" + ("B " + LONG).trim() + "\n\ntiny", extract(html));
    }

    @Test
    public void plainTextSeparatesParagraphsHeadingsBreaksAndListItems() {
        String text = new HtmlToPlainText().getPlainText(Jsoup.parse("<h2>Title</h2><p>one  <b>two</b></p>"
                + "<ul><li>first</li><li>second</li></ul>a<br>b").body());
        // Blocks are parted by a blank line and space runs collapse. List items start on a new
        // line with " * ", text after the list runs straight on ("seconda"), and br gives one
        // newline.
        assertEquals("Title\n\none two\n\n\n * first\n * seconda\nb", text);
    }

    @Test
    public void metadataPrefersOpenGraphAndFallsBackToTitleAndHost() {
        Document og = Jsoup.parse("<html lang=\"de\"><head><title>Page</title><meta property=\"og:title\" content=\" OG \">"
                + "<meta property=\"og:site_name\" content=\"Site\"><meta property=\"og:description\" content=\"About\">"
                + "<meta property=\"og:image\" content=\"http://img\"></head></html>", "http://www.example.com/news/1.html");
        Metadata meta = new Metadata(og);
        // og:title is trimmed, og:site_name names the source, and the source URL is the page's
        // scheme and host without its path.
        assertEquals(Arrays.asList("de", "OG", "About", "http://img", "Site", "http://www.example.com"), Arrays.asList(meta.getLanguage(),
                meta.getTitle(), meta.getDescription(), meta.getImageUrl(), meta.getSource().name, meta.getSource().url));

        Metadata plain = new Metadata(Jsoup.parse("<html><head><title>Page</title><meta property=\"og:title\" content=\"\"></head></html>",
                "http://www.example.com/news/1.html"));
        assertEquals(Arrays.asList("", "Page", "", "example.com"), Arrays.asList(plain.getLanguage(), plain.getTitle(),
                plain.getImageUrl(), plain.getSource().name));
        assertTrue(Metadata.getDomain("not a url").isEmpty());
        assertEquals("", new Metadata(Jsoup.parse("<html><body><p>No title</p></body></html>", "http://www.example.com/")).getTitle());
    }
}
