import java.io.File;

/** Writes the game's data files into the folder given as the first argument. */
public final class Gen {
	public static void main(String[] args) throws Exception {
		File out = new File(args[0]);
		out.mkdirs();
		GenMaps.write(out);
		GenMusic.write(out);
		GenSprites.write(out);
		GenParticles.write(out);
		GenUi.write(out);
	}
}
