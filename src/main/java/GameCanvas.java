import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Image[] images;
	public static String[] texts;
	public static String[] menuTexts;
	public static String titleText;
	public static int screenWidth = 360;
	public static int screenHeight = 640;
	public static GameCanvas screen;
	public static boolean inputBlocked;
	public static boolean soundEnabled = true;
	public static int recordBase;
	public boolean tapY;
	public Sprite hudPanel;
	public Menu focusedItem;

	public GameCanvas(Main midlet) {
	}

	public void run() {
	}

	protected void paint(Graphics g) {
	}

	public void showNotify() {
	}

	public void hideNotify() {
	}

	public static void setBusy(boolean busy) {
	}

	public static void requestRepaint() {
	}

	public static void delay(long millis) {
	}

	public static void drawFrame(Graphics g) {
	}

	public static void saveClip(Graphics g) {
	}

	public static void restoreClip(Graphics g) {
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
	}

	public static int randomInt(int n) {
		return 0;
	}

	public static int randomIndex(int n) {
		return 0;
	}

	public static int randomRange(int from, int to) {
		return from;
	}

	public static void readBytes(InputStream in, byte[] buffer) throws IOException {
		new DataInputStream(in).readFully(buffer);
	}

	public static void readFully(InputStream in, byte[] buffer) throws IOException {
		new DataInputStream(in).readFully(buffer);
	}

	public static void skip(InputStream in, int n) throws IOException {
		new DataInputStream(in).skipBytes(n);
	}

	public static void seek(InputStream in, int offset) throws IOException {
		skip(in, offset);
	}

	public static Image loadImage(DataInputStream in, int variant, boolean keep) throws IOException {
		return null;
	}

	public static void skipImage(DataInputStream in, int n, boolean keep) throws IOException {
	}

	public static void saveProgress() {
	}

	public void onItemActivated(Menu menu, MenuItem item) {
	}

	public void onItemChanged(MenuItem item, int index) {
	}

	public boolean checkRecord(int stage, int score) {
		return false;
	}

	public void setNextStage(int stage, int total) {
	}

	public void finishGame(boolean won, int stage) {
	}

	public void showMain() {
	}

	public void tickCanvas() {
	}

	public void paintBackground(Graphics g) {
	}

	public void paintOverlay(Graphics g) {
	}

	public void paintHud(Graphics g) {
	}
}
