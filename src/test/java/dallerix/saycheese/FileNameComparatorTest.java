/*
 * Checks that FileNameComparator orders files by last-modified time, oldest first, whatever their
 * names. Times of 3, 1 and 2 million ms on a, b and c give the order b, c, a.
 */
package dallerix.saycheese;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileNameComparatorTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  @SuppressWarnings("unchecked")
  public void ordersOldestFirstWhateverTheNames() throws Exception {
    File a = folder.newFile("a.jpg");
    File b = folder.newFile("b.jpg");
    File c = folder.newFile("c.jpg");
    a.setLastModified(3_000_000L);
    b.setLastModified(1_000_000L);
    c.setLastModified(2_000_000L);

    File[] files = { a, b, c };
    Arrays.sort(files, new FileNameComparator());

    assertArrayEquals(new File[] { b, c, a }, files);
  }
}
