import java.io.File;

/**
 * Writes the game's data files into the folder given as the first argument; the second is the
 * game's LevelScreen.java, whose demo scripts the tutorial maps are made for.
 */
public final class Gen {
	public static void main(String[] args) throws Exception {
		File out = new File(args[0]);
		out.mkdirs();
		// Maps come first because they need the game's source file in args[1]; the other writers
		// only need the output folder.
		GenMaps.write(out, new File(args[1]));
		GenMusic.write(out);
		GenSprites.write(out);
		GenParticles.write(out);
		GenUi.write(out);
	}
}
