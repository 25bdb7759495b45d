import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scene's map: layers of tiles or of one picture, and the collision grid.
 * Map n is the resource "/map" + n, read with DataInputStream (big-endian):
 * <pre>
 * short columns, rows, tileWidth, tileHeight
 * short layerCount
 *   layerCount x (byte kind, UTF imagePath,
 *                 kind 0: short x, short y                 one picture at world (x, y)
 *                 other kinds: columns*rows x short tile)  row by row; tile n is the n-th tileWidth x tileHeight
 *                                                          cell of the image, left to right, top to bottom; -1 empty
 * byte hasCollision, then if 1: columns*rows x byte cell   row by row (values as Actor.resolveTileCollision reads them)
 * </pre>
 */
public class MapData
{
    public int columns;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public int layerCount;
    public int cameraX;
    public int cameraY;
    public boolean flatLayers;
    public boolean forceRedraw;
    public Layer[] tileLayers;
    public Collision collision;
    
    private int screenWidth;
    private int screenHeight;
    
    public class Layer
    {
        public int kind;
        public int x;
        public int y;
        public short[] tiles;
        public Image image;
        private String imagePath;
        
        public void drawTile(Graphics g, int x, int y, short tile)
        {
            int perRow = image.getWidth() / tileWidth;
            g.drawRegion(image, tile % perRow * tileWidth, tile / perRow * tileHeight, tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public static class Collision
    {
        public byte[] cells;
    }
    
    public static MapData load(int mapId, int screenWidth, int screenHeight) throws IOException
    {
        MapData map = new MapData();
        map.screenWidth = screenWidth;
        map.screenHeight = screenHeight;
        DataInputStream in = new DataInputStream(map.getClass().getResourceAsStream("/map" + mapId));
        map.columns = in.readShort();
        map.rows = in.readShort();
        map.tileWidth = in.readShort();
        map.tileHeight = in.readShort();
        map.layerCount = in.readShort();
        map.tileLayers = new Layer[map.layerCount];
        for (int i = 0; i < map.layerCount; ++i)
        {
            Layer layer = map.new Layer();
            layer.kind = in.readByte();
            layer.imagePath = in.readUTF();
            if (layer.kind == 0)
            {
                layer.x = in.readShort();
                layer.y = in.readShort();
            }
            else
            {
                layer.tiles = new short[map.columns * map.rows];
                for (int j = 0; j < layer.tiles.length; ++j)
                {
                    layer.tiles[j] = in.readShort();
                }
            }
            map.tileLayers[i] = layer;
        }
        if (in.readByte() == 1)
        {
            map.collision = new Collision();
            map.collision.cells = new byte[map.columns * map.rows];
            in.readFully(map.collision.cells);
        }
        in.close();
        map.reload();
        return map;
    }
    
    public void setView(int x, int y)
    {
        cameraX = x;
        cameraY = y;
    }
    
    /**
     * Draws the part of the layer inside the screen at the current view.
     */
    public void drawLayer(Graphics g, int index)
    {
        Layer layer = tileLayers[index];
        if (layer.image == null)
        {
            return;
        }
        if (layer.kind == 0)
        {
            g.drawImage(layer.image, layer.x - cameraX, layer.y - cameraY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int lastCol = Math.min(columns - 1, (cameraX + screenWidth) / tileWidth);
        int lastRow = Math.min(rows - 1, (cameraY + screenHeight) / tileHeight);
        for (int row = Math.max(0, cameraY / tileHeight); row <= lastRow; ++row)
        {
            for (int col = Math.max(0, cameraX / tileWidth); col <= lastCol; ++col)
            {
                short tile = layer.tiles[row * columns + col];
                if (tile != -1)
                {
                    layer.drawTile(g, col * tileWidth - cameraX, row * tileHeight - cameraY, tile);
                }
            }
        }
    }
    
    public void drawLayers(Graphics g, int from, int to)
    {
        for (int i = from; i <= to; ++i)
        {
            drawLayer(g, i);
        }
    }
    
    /**
     * Per-frame tick; this format has nothing that moves.
     */
    public void update()
    {
    }
    
    /**
     * Loads the layer images that are missing.
     */
    public void reload()
    {
        for (int i = 0; i < layerCount; ++i)
        {
            if (tileLayers[i].image == null)
            {
                tileLayers[i].image = ResourceLoader.loadImageUncached(tileLayers[i].imagePath);
            }
        }
    }
    
    /**
     * Drops the layer images; reload brings them back.
     */
    public void dispose()
    {
        for (int i = 0; i < layerCount; ++i)
        {
            tileLayers[i].image = null;
        }
    }
}
