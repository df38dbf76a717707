/*
 * Builds a directory tree from a torrent's slash-separated file paths and tracks which files are
 * selected for download. TreeSelection's constructor keeps the path, flag and size arrays in the
 * outer fields and roots the tree through TreeCursor. It then feeds each path to addPath, which
 * reads the shared index field to number files. Selection changes go through updateSelection,
 * which keeps ancestors consistent. fillSelection and fillRootSelection write the result back out
 * as one flag per file index. The inner classes share all state through the outer instance, so a
 * TreeSelection must be built before its cursor or its nodes are used.
 */
package com.dravetor.ptorrent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TorrentFileTree
{
    public TreeNode rootNode;
    /**
     * Starts at rootNode. Browsing, select-all and allSelected in TreeSelection all act on this
     * node.
     */
    public TreeNode currentNode;
    /**
     * Caches the first node holding files once fillRootSelection has found it. It is reset when a
     * new TreeCursor is made.
     */
    TreeNode cursorNode;
    /**
     * Holds the index of the path being inserted, which addPath copies into each new file node. It
     * must equal that path's position in paths when addPath runs.
     */
    int index = 0;
    String[] paths = null;
    int[] selectedFlags = null;
    long[] sizes = null;
    
    public final class TreeCursor
    {
        /**
         * Replaces the outer tree's root and clears the cached cursor node, so the next
         * fillRootSelection searches again.
         */
        public TreeCursor(TreeNode rootNode)
        {
            TorrentFileTree.this.rootNode = rootNode;
            cursorNode = null;
        }
        
        /**
         * Fills allNodes in pre-order, with subdirectories before files at each level. The root
         * itself is left out.
         */
        public final void collectRootChildren(List<TreeNode> allNodes)
        {
            for(TreeNode child : rootNode.subdirs)
                child.collectAll(allNodes);
            for(TreeNode child : rootNode.files)
                child.collectAll(allNodes);
        }
        
        /**
         * Writes one flag per file into flags by file index and counts selected files in
         * flagCount[0], a one-element array used as an out parameter.
         */
        public final void fillRootSelection(int[] flags, int[] flagCount)
        {
            // On the first call only, walks from the root through the first subdirectory at each
            // level until it reaches a node with files. For example, if the root holds only the
            // directory "A" and "A" holds files, the cursor becomes "A". If the root has files
            // itself, the cursor stays at the root.
            if(cursorNode == null)
            {
                // descend to the first node that holds files
                TreeNode node = rootNode;
                while(node.files.size() <= 0)
                    node = node.subdirs.get(0);
                cursorNode = node;
            }
            // Only flags for files under the cursor node are written. Slots for other file indices
            // keep whatever the caller put there.
            cursorNode.fillSelection(flags, flagCount);
        }
    }
    
    /**
     * Serves as both directory and root node. Files are the FileNode subclass, which adds an index
     * and a size.
     */
    public class TreeNode
    {
        public int depth;
        /**
         * Together with path, decides equality, which addPath relies on through indexOf to merge
         * directories shared by several paths.
         */
        String name; 
        String path;
        public List<TreeNode> subdirs = new ArrayList<TreeNode>();
        public List<FileNode> files = new ArrayList<FileNode>();
        public boolean selected;
        public TreeNode parent;
        
        public TreeNode(String nodeName, String nodePath, TreeNode parentNode, int depth)
        {
            this.depth = depth;
            name = nodeName;
            path = nodePath;
            // New nodes start selected. addPath overrides this for files and for new directories
            // when selection flags were supplied.
            selected = true;
            parent = parentNode;
        }
        
        @Override
        public boolean equals(Object object)
        { 
            // Two nodes are equal when both name and full path match, regardless of type or depth.
            TreeNode other = (TreeNode) object;
            return(path.equals(other.path) && name.equals(other.name));
        }
        
        @Override
        public String toString() { return name; }
        
        /**
         * Directories report -1 for both index and size. Only FileNode overrides these.
         */
        public int getIndex() { return -1; }
        public long getSize() { return -1; }
        
        public final boolean isFile()
        {
            // Any node without children counts as a file. A root built from zero paths would
            // therefore also pass this test.
            return(subdirs.isEmpty() && files.isEmpty());
        }
        
        private void setSelectedRecursive(boolean selected) 
        {
            this.selected = selected;
            for(TreeNode child : subdirs)
                child.setSelectedRecursive(selected);
            for(TreeNode child : files)
                child.setSelectedRecursive(selected);
        }
        
        /**
         * Recurses into subdirectories but tests the selected flag only on files. A directory's
         * own flag never affects the result.
         */
        public final boolean allChildrenSelected()
        {
            for(TreeNode child : subdirs)
                if(!child.allChildrenSelected())
                    return(false);
            for(TreeNode child : files)
                if(!child.selected)
                    return(false);
            return true;
        }
        
        public final void addPath(String parentNodePath, String[] rem, int level)
        {
            TreeNode node = this;
            String[] segments = rem;
            String curParentNodePath = parentNodePath;
            int currentDepth = level;
            while(true)
            {
                // Skips empty segments, as produced by a leading or doubled slash, for example
                // "/a//b". The file or directory is then created from the next real segment.
                if(segments[0] == null || segments[0].equals(""))
                {
                    segments = Arrays.copyOfRange(segments, 1, segments.length);
                    continue;
                }
                // Each node's path is its parent's path plus "/" and its name. For example,
                // "a/b.txt" under the root gives the path "root/a" for the directory and
                // "root/a/b.txt" for the file.
                FileNode child = new FileNode(segments[0], curParentNodePath + "/" + segments[0], node, currentDepth);
                // The last segment becomes a file node carrying the current index, its flag and
                // its size. Files are appended without a duplicate check.
                if(segments.length == 1)
                {
                    child.index = index;
                    if(selectedFlags != null) child.selected = (selectedFlags[index] != 0);
                    if(sizes != null) child.size = sizes[index];
                    node.files.add(child);
                    return;
                }
               
                // An intermediate segment reuses a matching directory if one exists. For example,
                // "a/b.txt" and then "a/c.txt" share one "a" node holding both files.
                int existingIndex = node.subdirs.indexOf(child);
                if(existingIndex == -1)
                {
                    node.subdirs.add(child);
                    // When flags were supplied, a new directory starts unselected. refreshSelected
                    // can later derive its state from its files.
                    if(selectedFlags != null) child.selected = false;
                    node = child;
                }
                else
                    node = node.subdirs.get(existingIndex);
                
                curParentNodePath = child.path;
                segments = Arrays.copyOfRange(segments, 1, segments.length);
                // Depth counts directory levels below the starting level. For example, "a/b.txt"
                // puts "a" at depth 0 and "b.txt" at depth 1.
                currentDepth++;
            }
        }
        
        /**
         * Adds this node first and then its descendants, with subdirectories before files.
         */
        public final void collectAll(List<TreeNode> allNodes)
        {
            allNodes.add(this);
            for(TreeNode child : subdirs)
                child.collectAll(allNodes);
            for(TreeNode child : files)
                child.collectAll(allNodes);
        }
        
        public final void updateSelection(boolean selected)
        {
            TreeNode node = this;
            setSelectedRecursive(selected);
            // Selecting a node marks every ancestor selected. Deselecting clears an ancestor only
            // while none of its direct children remain selected.
            if(selected)
            {
                // mark all the parents as selected
                TreeNode currentParent = parent;
                while(currentParent != null)
                {
                    currentParent.selected = true;
                    currentParent = currentParent.parent;
                }
            }
            else
            {
                // if all the children are unselected, unselect the parent
                while(true)
                {
                    // Walks upward one level per pass. It stops at the first ancestor that still
                    // has a selected child, because ancestors higher up must then stay selected
                    // too.
                    node = node.parent;
                     if(node == null)
                        break;
                    
                    boolean allUnselected = true;
                    for(TreeNode child : node.subdirs)
                    {
                        if(child.selected)
                        {
                            allUnselected = false;
                            break;
                        }
                    }
                    if(allUnselected)
                        for(TreeNode child : node.files)
                        {
                            if(child.selected)
                            {
                            allUnselected = false;
                                break;
                            }
                        }
                    if(allUnselected)
                        node.selected = false;
                    else
                        break;
                }
            }
        }
        
        public final void fillSelection(int[] flags, int[] flagCount)
        {
            // Only leaves write a flag, at their own file index, and count toward flagCount[0].
            // Directories just pass the call on to their children.
            if(isFile())
            {
                if(selected)
                {
                    flags[getIndex()] = 1;
                    flagCount[0]++;
                }
                else
                    flags[getIndex()] = 0;
            }
            for(TreeNode child : subdirs)
                child.fillSelection(flags, flagCount);
            for(TreeNode child : files)
                child.fillSelection(flags, flagCount);
        }
    }
    
    public final class FileNode extends TreeNode
    {
        /**
         * Stays -1 for directory nodes that addPath creates as FileNode instances. Only leaf files
         * receive a real index.
         */
        int index = -1;
        long size = 0;
        
        public FileNode(String nodeName, String path, TreeNode parent, int level)
        {
            super(nodeName, path, parent, level);
        }

        @Override public final long getSize() { return size; }
        @Override public final int getIndex() { return index; }
    }
    
    public final class TreeSelection
    {
        /**
         * Created by the constructor, which also sets the outer rootNode through it.
         */
        public TreeCursor cursor;
        
        public TreeSelection(String[] pathList, int numFilesInTorrent, int[] fileSelectionFlags, long[] fileSizes)
        {
            // These arrays are read by addPath through the outer fields while the loop below runs,
            // so they must be set first.
            paths = pathList;
            selectedFlags = fileSelectionFlags;
            sizes = fileSizes;
            cursor = new TreeCursor(new TreeNode("root", "root", null, 0));
            index = 0;
            while(true)
            {
                // Stops at the first of three limits: numFilesInTorrent paths, 2000 paths, or a
                // null entry. Files past the stopping point never enter the tree.
                if(index >= numFilesInTorrent)
                    break; 
                if(index >= 2000)
                    break;
                if(paths[index] == null)
                    break;
                String path = paths[index];
                // The outer index field, incremented just below, is the file index that addPath
                // assigns to this path.
                rootNode.addPath(rootNode.path, path.split("/"), 0);
                index++;
            }
            // start browsing at the root
            currentNode = rootNode;
        }

        /**
         * Sets each directory to selected only when every file below it is selected.
         * updateSelection, by contrast, marks a directory selected when any descendant is.
         */
        public void refreshSelected(List<TreeNode> allNodes)
        {
            for(TreeNode child : allNodes)
                if(!child.isFile())
                   child.selected = child.allChildrenSelected();
        }

        public final void fillCurrentDir(List<TreeNode> currentNodes)
        {
            // Clears the list first, then fills it with the current directory's children,
            // subdirectories before files, as shown in the file dialog.
            currentNodes.clear();
            TreeNode curNode = currentNode;
            for(TreeNode child : curNode.subdirs)
                currentNodes.add(child);
            for(TreeNode child : curNode.files)
                currentNodes.add(child);
        }
        
        /**
         * Goes through updateSelection, so it also changes currentNode itself and may select or
         * clear its ancestors.
         */
        public final void setSelectAll(boolean selected) { currentNode.updateSelection(selected); }
        public final boolean isAtRoot() { return(currentNode == rootNode); }
        
        public final boolean allSelected()
        {
            for(TreeNode child : currentNode.subdirs)
                if(!child.allChildrenSelected())
                    return(false);
            for(TreeNode child : currentNode.files)
                if(!child.selected)
                    return(false);
            return true;
        }
    }
}
