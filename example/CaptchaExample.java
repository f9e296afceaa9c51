/*
 * Generates one captcha image, optionally rescales it to WIDTH and HEIGHT while keeping the aspect
 * ratio, writes it as PNG to the given path and prints the drawn text.
 */
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import com.bridador.util.CaptchaBridador;

// 生成一张验证码图片并写入 PNG 文件，给出 WIDTH HEIGHT 时按比例缩放
public class CaptchaExample {

	public static void main(String[] args) throws Exception {
		// Only one or three arguments are accepted, and exit status 2 signals wrong usage.
		if (args.length != 1 && args.length != 3) {
			System.err.println("usage: java -cp target/classes example/CaptchaExample.java OUT.png [WIDTH HEIGHT]");
			System.exit(2);
		}
		CaptchaBridador captcha = new CaptchaBridador();
		BufferedImage image = captcha.creatImage();
		if (args.length == 3) {
			image = captcha.picSizeChange(image, Integer.parseInt(args[1]), Integer.parseInt(args[2]), true);
		}
		ImageIO.write(image, "png", new File(args[0]));
		System.out.println(captcha.getSRand());
	}
}
