/*
 * Builds a TreeSelection over a/x.txt, a/b/y.txt, a/b/z.txt and a/w.txt, with only x.txt at
 * priority 1. It then checks how updateSelection spreads between files and folders. Selecting a
 * folder selects its files and every ancestor, and a folder stays selected while any file below it
 * still is. fillRootSelection writes 1 or 0 per file in path order and counts the 1s.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.*;

import com.dravetor.ptorrent.TorrentFileTree.TreeNode;
import java.util.*;
import org.junit.Test;

public class TorrentFileTreeTest {

    @Test
    public void folderSelectionPropagatesAndRootSelectionIsCounted() {
        TorrentFileTree ft = new TorrentFileTree();
        // files 0..3; only x.txt starts selected
        TorrentFileTree.TreeSelection sel = ft.new TreeSelection(
                new String[] {"a/x.txt", "a/b/y.txt", "a/b/z.txt", "a/w.txt"}, 4, new int[] {1, 0, 0, 0}, null);
        List<TreeNode> all = new ArrayList<>();
        sel.cursor.collectRootChildren(all);
        sel.refreshSelected(all);
        TreeNode a = ft.rootNode.subdirs.get(0), b = a.subdirs.get(0);
        TreeNode y = b.files.get(0), z = b.files.get(1);
        assertFalse(a.selected);
        assertFalse(b.selected);

        b.updateSelection(true);
        assertTrue(y.selected && z.selected && b.selected && a.selected && ft.rootNode.selected);
        assertFalse("sibling file untouched", a.files.get(1).selected);

        y.updateSelection(false);
        assertTrue("z still selected", b.selected);
        z.updateSelection(false);
        assertFalse("last selected file gone", b.selected);
        assertTrue("a keeps x.txt", a.selected);

        int[] priorities = {-1, -1, -1, -1}, count = {0};
        // root holds no files, so the cursor descends to a
        sel.cursor.fillRootSelection(priorities, count);
        assertEquals("[1, 0, 0, 0]", Arrays.toString(priorities));
        assertEquals(1, count[0]);

        a.files.get(0).updateSelection(false);
        assertFalse("climbs while a folder has nothing selected", a.selected || ft.rootNode.selected);
        a.updateSelection(true);
        count[0] = 0;
        sel.cursor.fillRootSelection(priorities, count);
        // Once folder a is selected again, every file under it gets 1, so all four entries are 1
        // and the count is 4.
        assertEquals("[1, 1, 1, 1]", Arrays.toString(priorities));
        assertEquals(4, count[0]);
    }
}
