/*
 * Draws a 100x43 CAPTCHA image of four random characters, and resizes images. creatImage fills the
 * background and draws one or two random noise polylines. It then picks the text and stores it in
 * sRand. Each glyph is rotated, stretched and moved toward the vertical middle, then slid toward
 * the previous glyph until their outlines touch. The colours set by the constructors or setters
 * are read on every creatImage call, and getSRand gives the text of the latest image, so read it
 * after creatImage on the same instance.
 */
package com.bridador.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Random;

public class CaptchaBridador {

	/**
	 * Empty until creatImage first runs, then replaced by each new image's four characters.
	 */
	private String sRand = ""; 
	/**
	 * creatImage picks one of these names at random for each image, at size 30.
	 */
	private static String [] fontNames={"Lucida Bright Demibold","Lucida Bright Demi Italic","Lucida Bright Italic","Lucida Bright Regular","Lucida Sans Demibold","Lucida Sans Regular","Lucida Typewriterbold","Lucida Typewriter Regular"};
	/**
	 * When one of these strings occurs in the text, the glyph at its first index plus one is
	 * tilted by reducing the previous angle by 15 degrees instead of a random angle. The single
	 * entry "G" affects the glyph after the first G.
	 */
	private static String [] spacingChars={"dK","CM","C9","YA","CG","T5","VV","NL","H3","EK","CE","G","UL","SR","D3","93","EM","NB","N3","CK","CC","MJ","YF","VB","QL","CL","CD","4A","A9","CF","cp","cb","ck","c6","c9","rn","rm","mm","co","do","cl","db","qp","qb","dp","ww","ND","FL","np","JL"};
	// 定义图形生成的属性
	private Color bgColor;
	private Color color;
	private Color noiseColor;
	private static String [] indexChars={"Q","e","a","T","y","J","L"};//位移时需要擦除背景干扰线的字符
	
	public void setBgcolor(Color bgColor) {
		this.bgColor = bgColor;
	}

	public void setColor(Color color) {
		this.color = color;
	}
	
	public CaptchaBridador(){
		color = Color.black;
		bgColor = Color.white;
		noiseColor = Color.gray;
	}
	public CaptchaBridador(Color bgcolor,Color color,Color noisecolor){
		this.color = color;
		this.bgColor = bgcolor;
		this.noiseColor = noisecolor;
	}
	
	/**
	 * Takes effect for lines drawn by the next creatImage call.
	 */
	public void setNosieColor(Color color){
		this.noiseColor = color;
	}
	
	public String getSRand() {
		return sRand;
	}

	/**
	 * x is the left start of the glyph run and y is both the baseline and the font size, so the
	 * glyphs are built at 30 points.
	 */
	public BufferedImage creatImage(){
		// 定义图形大小
		int width=100, height=43;
		// 定义字符X坐标起始位置
		double x=10;
		// 定义字符Y坐标位置
		double y=30; 
		// 定义图像buffer
		BufferedImage buffImg = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		// 创建一个随机数生成器类
		Random random = new SecureRandom();
		// 将图像填充为背景色
		Graphics2D g=buffImg.createGraphics();
		// Each of the four characters is drawn uniformly from these 46 entries, so repeated
		// characters can occur.
		String ch[] = new String[] { "2", "3", "4", "5", "6",
        		"7", "8", "A", "B", "C", "D", "E", "F", "G", "H", "J",
        		"K", "L", "M", "N", "P", "Q", "R","S", "T", "U", "V","W", "X", 
        		"Y", "Z",
        		"a", "b", "c", "d", "e","k", "m", "n","p", "s",
        		"u", "v", "x","y", "z" };
		g.setColor(bgColor); // 设置背景色
		g.fillRect(0, 0, width, height);
		
		// 使字体呈现平滑效果
		RenderingHints rh = new RenderingHints(
		RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		rh.add(new RenderingHints(
		RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY));
		g.setRenderingHints(rh);
		//绘制噪音——干扰线
		int point = 0;
		int xs = 0;
		
		// 设置线条的颜色
		g.setColor(noiseColor);
		g.setStroke(new BasicStroke(2.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_BEVEL));
		
		//折线总点数，3~7个
		int len = random.nextInt(5) + 3;// 随机数量
	    int [] xPoints=new int[len];
		int[] yPoints=new int[len];
		//绘制随机数量的折线
		int polylineNum = random.nextInt(2) + 1;//随机折线个数(1~2)
		//每条折线的点数
		int polylinePointNum = len / polylineNum;
		if (polylinePointNum == 0)
			polylinePointNum = 1;
		
		// Both lines reuse the same arrays. xs carries on across lines, so the second line starts
		// right of where the first ended.
		for(int i = 0; i < polylineNum; i++) {
			for(int j = 0; j < polylinePointNum; j++) {
				xPoints[j]=xs;
				// nextInt(21) plus 10 keeps each point between y 10 and 30.
				yPoints[j]=random.nextInt(height/2)+height/4;
				// Step is width/len plus 0 to 4 pixels, e.g. len 5 gives 20 to 24 pixels per
				// point.
				xs = xs + width / len + random.nextInt(5);
			}
			// A line with 3 points is drawn when nextDouble exceeds 1/3, about two times in three;
			// the last line is always drawn.
			if(random.nextDouble() > 1.0 / polylinePointNum || i == polylineNum-1 ) { // 随机决定是否绘制，最后一条必绘制
				g.drawPolyline(xPoints,yPoints,polylinePointNum);
			}
		}
		
		// 设置字体颜色
		g.setColor(color);
		StringBuffer sRandTemp=new StringBuffer("");
		// 随机产生4个字符
		for (int i = 0; i < 4; i++) {
			point=random.nextInt(ch.length);
			sRandTemp.append(ch[point]);
		}
		sRand=sRandTemp.toString();
		//定位需要擦除背景的字符在验证码中的位置
		int [] indexCharPositions=new int[indexChars.length];
		for(int k=0;k< indexChars.length;k++){
			// indexOf is case-sensitive and gives only the first occurrence, or -1 when the letter
			// is absent.
			indexCharPositions[k] = getSRand().indexOf(indexChars[k]);
		}
		int selectedFontStyle = random.nextInt(fontNames.length);
		// 用随机产生的字符串构造GlyphVector 
    	GlyphVector gv=(new Font(fontNames[selectedFontStyle],Font.PLAIN,(int)y)).createGlyphVector(g.getFontRenderContext(),getSRand());
    	boolean state=false;
    	Shape preChar=null;
    	double anchorxMax=0;
    	int temThetaAngle=0;
		double scaleLonger =0.0;
    	for(int oi = 0; oi < gv.getNumGlyphs(); oi++){
    		for(int ii=0;ii < spacingChars.length; ii++){
    			// Only the first occurrence of each string is checked, and the last glyph never
    			// takes this path.
    			if( getSRand().indexOf(spacingChars[ii]) != -1 && oi == getSRand().indexOf(spacingChars[ii])+1 && oi != gv.getNumGlyphs()-1){
    				state = true;
    				break;
    			}	
			}
    		if(state == true){
    			// Reduces the previous glyph's tilt by 15 degrees toward the other side, e.g. 20
    			// becomes 5 and -10 becomes 5. Random tilts otherwise lie in 7..21 or -22..-8
    			// degrees.
    			temThetaAngle = temThetaAngle >= 0 ?  (temThetaAngle - 15) : (temThetaAngle + 15); 
    			state = false;
    		}else{
    			if(random.nextBoolean())
        			temThetaAngle = (random.nextInt(15)+ 7);
       			 else
        			temThetaAngle = -(random.nextInt(15) + 8);
    		}
    		
    		
    		 // 得到GlyphVector中的一个字符，并对它做旋转变换
    		Shape scaleshape = gv.getGlyphOutline(oi);
    		// Degrees are converted to radians, and the glyph turns about the centre of its own
    		// bounds.
    		AffineTransform txrotate = AffineTransform.getRotateInstance(
    				temThetaAngle*Math.PI/180,scaleshape.getBounds().getCenterX(),
           		scaleshape.getBounds().getCenterY());
    		//字符缩放
    		scaleLonger = scaleLonger < 0 ? random.nextInt(3) * 0.1 : (random.nextBoolean() ? -random.nextInt(2) * 0.1 : random.nextInt(2)* 0.1);
    		txrotate.scale(1.0, 1 + scaleLonger);
    		
    		gv.setGlyphTransform(oi, txrotate); // 设置变换
    		
    		//纵向 垂直居中处理
    		
    		double oldy = gv.getGlyphOutline(oi, (float) x, (float) y).getBounds2D().getCenterY() ;//当前字符边界中心的y坐标
    		double ynew = height/2;
    		double moveCharY = ynew-oldy;
    		AffineTransform txy = gv.getGlyphTransform(oi);
    		if (txy == null) {
    			txy = new AffineTransform();
            }
            txy.translate(0, moveCharY);
            gv.setGlyphTransform(oi, txy);
    		
    		// The first glyph keeps its place; each later glyph is placed against the outline of
    		// the one before.
    		if( oi != 0 ){
    			Shape   charnew =  gv.getGlyphOutline(oi,(float)x,(float)y);//当前字符到最终图片上的轮廓缓存区
        		Area charnewArea = new Area(charnew);
        		// preChar is the previous glyph's outline. It is set at the end of every pass, so it is
        		// non-null whenever oi != 0.
        		Area preArea = new Area(preChar);
        		preArea.intersect(charnewArea);
        		// With no overlap, the left edge is first snapped to the previous glyph's right
        		// edge whenever they differ by more than half a pixel.
        		if(preArea.isEmpty()){//横向 临近并处理
        			double charnewMinX = charnew.getBounds().getMinX();
        			double delPoint = charnewMinX - anchorxMax;
        			if (Math.abs(delPoint) > 0.5) {
                		AffineTransform txx = gv.getGlyphTransform(oi);
                		if (txx == null) {
                		  txx = new AffineTransform();
                		}
                		txx.translate(anchorxMax - charnewMinX, 0);
                		gv.setGlyphTransform(oi, txx);
                		charnew =  gv.getGlyphOutline(oi,(float)x,(float)y);//当前字符到最终图片上的轮廓缓存区
            			charnewArea = new Area(charnew);
                		preArea = new Area(preChar);
                		preArea.intersect(charnewArea);
                	}
        			
        		}
        		//以前一字符宽度55%、高度25%处作为靠拢的目标点
        		double afterx = preChar.getBounds().getX()+ 0.55 * preChar.getBounds().getWidth();
        		double afterymin = preChar.getBounds().getY()+0.25*preChar.getBounds().getHeight();
        		
        		// Moves half a pixel per pass: left while the left edge is right of afterx, right
        		// while it is more than 1 pixel left of it, else vertically until its top is
        		// within 0.5 of afterymin. The overlap test reads the position from before this
        		// pass's move.
        		while(preArea.isEmpty()){//与前一字符不相交时，逐步位移当前字符向目标点靠拢
           			Shape comechar = gv.getGlyphOutline(oi,(float)x,(float)y);
					double comecharboundsMinY = comechar.getBounds().getMinY();
					double comecharboundsMinX = comechar.getBounds().getMinX();

					charnew =  gv.getGlyphOutline(oi,(float)x,(float)y);//当前字符到最终图片上的轮廓缓存区
					charnewArea = new Area(charnew);
					preArea = new Area(preChar);
					preArea.intersect(charnewArea);
					AffineTransform tx = gv.getGlyphTransform(oi);
	                if (tx == null) {
	                	tx = new AffineTransform();
	                }
	                double afterxc = comecharboundsMinX - afterx;
                	if ( afterxc > 0 ) 
                		tx.translate(-0.5, 0);
                	else {
                		if ( afterx -comecharboundsMinX > 1 ) 
                			tx.translate(0.5, 0);
                		else{
                			if(Math.abs(afterymin-comecharboundsMinY) > 0.5){
            					if(afterymin < comecharboundsMinY )
            						tx.translate(0, -0.5);
            					else
            						tx.translate(0, 0.5);
            				}else
            					break;	
            			}
                	}
                    gv.setGlyphTransform(oi, tx);
                    // indexCharPositions holds only the first position of each indexChars letter, or -1, so
                    // only that glyph's column is repainted with the background. This erases noise
                    // lines under it, because glyphs are drawn only afterwards.
                    for(int k =0; k < indexCharPositions.length;k++){
						if( indexCharPositions[k]==oi ){
							g.setColor(bgColor);
							// Uses the bounds measured before this pass's move.
							g.fillRect((int)comecharboundsMinX,0, (int)(comechar.getBounds().getMaxX()-comecharboundsMinX), height);
							g.setColor(color);
			                break;
						}
					}
				}
        	}
    		// Kept for the next glyph's overlap test and snapping.
    		preChar = gv.getGlyphOutline(oi, (float)x, (float)y);
			anchorxMax =  preChar.getBounds().getMaxX();
    	}
    	 
    	 // All glyphs are drawn in one call with their transforms, over the noise lines already
    	 // painted.
    	 g.drawGlyphVector(gv,(float)x,(float)y);
		g.dispose();
		return buffImg;
	}
	
	/**
	 * Null input gives null, and a matching size gives src itself rather than a new image.
	 */
	public BufferedImage picSizeChange(BufferedImage src,int width,int height,boolean reserve){//图片缩放（reserve 表示比例是否保持）
		 if(src==null){
			 return src;
		 }
		 if(width==src.getWidth() && height==src.getHeight()){//宽度高度都相等则直接返回，无需修改宽度高度
			 return src;
		 }
		 int n_width=0;
		 int n_height=0;
		 if(reserve){
			 //计算出缩放比
			 double ratio=0.0;
			 double ratioa= (double)src.getWidth(null)/width+0.1;
			 double ratiob= (double)src.getHeight(null)/height+0.1;
			 // The larger ratio plus 0.1 fits the box with a margin, e.g. 100x43 into 200x50 gives
			 // 0.6 and about 0.96, so the result is 104x44.
			 ratio= ratioa > ratiob ? ratioa : ratiob ;
			n_width=(int)(src.getWidth(null)/ratio);
			n_height=(int)(src.getHeight(null)/ratio);
		 }else{
			 n_width=width;
			 n_height=height;
		 }
		 // A zero result width or height makes this constructor throw IllegalArgumentException.
		 // The result is always RGB, so any alpha in src is dropped.
		 BufferedImage newImage=new BufferedImage(n_width,n_height,BufferedImage.TYPE_INT_RGB);
		 Graphics2D g=newImage.createGraphics();
		 RenderingHints rh = new RenderingHints(
					RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		 rh.add(new RenderingHints(
		 RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY));
		 g.setRenderingHints(rh);
		 g.drawImage(src,0,0,n_width,n_height,null);
		 g.dispose();
		 return newImage;
	}
}
