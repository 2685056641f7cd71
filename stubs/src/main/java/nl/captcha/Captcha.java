// Stand-in for the captcha library (package nl.captcha), which no registry serves: a random answer drawn on an image.
package nl.captcha;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Date;

public final class Captcha {

    public static final String NAME = "simpleCaptcha";

    private final String answer;
    private final BufferedImage image;
    private final Date timeStamp = new Date();

    private Captcha(String answer, BufferedImage image) {
        this.answer = answer;
        this.image = image;
    }

    public boolean isCorrect(String answer) {
        return this.answer.equals(answer);
    }

    public BufferedImage getImage() {
        return image;
    }

    public Date getTimeStamp() {
        return new Date(timeStamp.getTime());
    }

    public static class Builder {
        private static final String CHARS = "abcdefghkmnpqrstuvwxyz23456789";
        private static final SecureRandom RANDOM = new SecureRandom();
        private final BufferedImage img;
        private final Graphics2D g;
        private String answer = "";
        private boolean border;
        private boolean background;

        public Builder(int width, int height) {
            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        /** Draws five random characters, each at its own offset. */
        public Builder addText() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
            }
            answer += sb;
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, img.getHeight() * 3 / 5));
            g.setColor(Color.BLACK);
            int step = img.getWidth() / (sb.length() + 1);
            for (int i = 0; i < sb.length(); i++) {
                g.drawString(String.valueOf(sb.charAt(i)), step / 2 + i * step, img.getHeight() * 2 / 3 + RANDOM.nextInt(img.getHeight() / 4 + 1) - img.getHeight() / 8);
            }
            return this;
        }

        public Builder addBorder() {
            border = true;
            return this;
        }

        /** Crosses the text with a random curve. */
        public Builder addNoise() {
            g.setColor(Color.DARK_GRAY);
            g.setStroke(new BasicStroke(2f));
            // Draws one straight line between random heights at the two edges, unlike the
            // library's default noise, which draws a curved line.
            g.drawLine(0, RANDOM.nextInt(img.getHeight()), img.getWidth(), RANDOM.nextInt(img.getHeight()));
            return this;
        }

        public Builder addBackground() {
            background = true;
            return this;
        }

        public Captcha build() {
            BufferedImage out = img;
            if (background) {
                out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D bg = out.createGraphics();
                bg.setColor(new Color(230, 230, 240));
                bg.fillRect(0, 0, out.getWidth(), out.getHeight());
                bg.drawImage(img, 0, 0, null);
                bg.dispose();
            }
            if (border) {
                Graphics2D bg = out.createGraphics();
                bg.setColor(Color.BLACK);
                bg.drawRect(0, 0, out.getWidth() - 1, out.getHeight() - 1);
                bg.dispose();
            }
            g.dispose();
            return new Captcha(answer, out);
        }
    }
}
