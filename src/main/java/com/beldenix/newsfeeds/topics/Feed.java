/*
 * Represents one news item that writes its own fields during Java serialization and can fetch its
 * full article on demand. writeObject and readObject must handle the same fields in the same
 * order, with the bitmap carried as PNG bytes or null. getArticle downloads the linked page, fills
 * this item's empty title, description and source from its metadata, and returns an Article with
 * an image and extracted text.
 */
package com.beldenix.newsfeeds.topics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.Utils;
import com.beldenix.newsfeeds.articleextractor.ArticleExtractor;
import com.beldenix.newsfeeds.articleextractor.Metadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Feed extends BaseFeed implements Serializable {
    
    private static final long serialVersionUID = 2L;

    public Feed(){}

    public Feed(Feed other) {
        super(other);
    }

    /**
     * Must read in exactly the order writeObject writes; the source is rebuilt from its stored
     * string form.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        uid = in.readLong();
        title = (String) in.readObject();
        date = (Date) in.readObject();
        description = (String) in.readObject();
        source = new Metadata.Source((String) in.readObject());
        link = (String) in.readObject();
        delete = (Boolean) in.readObject();
        read = (Boolean) in.readObject();

        // A null entry means no image was saved, so image stays unset.
        byte[] byteArray = (byte[]) in.readObject();
        if (byteArray != null) {
            image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(uid);
        out.writeObject(title);
        out.writeObject(date);
        out.writeObject(description);
        out.writeObject(source.toString());
        out.writeObject(link);
        out.writeObject(delete);
        out.writeObject(read);

        // Bitmap is not Serializable, so it is stored as lossless PNG bytes; PNG ignores the
        // quality value 100.
        if (image != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, bos);
            out.writeObject(bos.toByteArray());
        } else {
            out.writeObject(null);
        }
    }

    @Override
    public
    BaseFeed clone() {
        return new Feed(this);
    }

    @Override
    public Article getArticle(int size) {
        Article article = new Article();
        Document document;
        if ((link != null) && (link.length() != 0)) {
            try {
                document = Jsoup.connect(link)
                        .ignoreContentType(true)
                        .maxBodySize(0)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36")
                        .get();

                Metadata meta = new Metadata(document);

                // These fill this feed's own empty fields, so the change outlives the call.
                if (title.length() == 0) {
                    title = meta.getTitle();
                }

                if (description.length() == 0) {
                    description = meta.getDescription();
                }

                // A feed from a topic keeps its source's name, which bookmarks are matched by.
                if (source.name.length() == 0) {
                    source = meta.getSource();
                }

                // If the source URL is not valid, falls back to the host of link. If that also
                // fails, the source's value stays.
                if (!URLUtil.isValidUrl(source.url)) {
                    try {
                        source.url = new URL(link).getHost();
                    } catch (Exception ee) {
                    }
                }

                // The metadata image is fetched at size by size pixels, falling back to the feed's
                // own image when the download returns null.
                if (meta.getImageUrl().length() != 0) {
                    if ((article.image = Utils.downloadImage(meta.getImageUrl(), size, size)) == null) {
                        article.image = image;
                    }
                }

                article.text = new ArticleExtractor(document).getArticle();

                // Text of MINIMUM_ARTICLE_LENGTH characters or fewer is replaced by the
                // description.
                if (article.text.length() <= Global.MINIMUM_ARTICLE_LENGTH) {
                    article.text = description;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return article;
    }
}
