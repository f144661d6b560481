/*
 * A shape drawn as a trapezoid whose top edge spans the full width and whose bottom edge spans the
 * middle half. onPath builds the outline from the content rect it is given. calculatePoint stores
 * the same four vertices from the object's own frame, at origin zero, together with the CSScribble
 * action code for each point. The two methods use the same vertex rules, so changing one shape
 * means changing both.
 */
package com.telrelix.csobject;

import android.content.Context;
import android.graphics.Path;

public class CSTrapezoid extends CSShape {

    public CSTrapezoid(Context context) {
        super(context);
    }
    
    @Override
    protected Path onPath(CGRect content){
        Path path = new Path();
        
        // For a 100x40 rect at the origin, the vertices are (0,0), (25,40), (75,40) and (100,0),
        // and close() joins the last back to the first.
        CGPoint p1 = new CGPoint(content.origin);//Left-Top
        path.moveTo(p1.x,p1.y);
        
        CGPoint p2 = new CGPoint(content.origin); //Left-Bottom
        p2.x += content.size.width / 4;
        p2.y += content.size.height;
        path.lineTo(p2.x,p2.y);
        
        CGPoint p3 = new CGPoint(content.origin); //Right-Bottom
        p3.x += content.size.width * 3 / 4;
        p3.y += content.size.height;
        path.lineTo(p3.x,p3.y);
        
        CGPoint p4 = new CGPoint(content.origin); //Right-Top
        p4.x += content.size.width;
        path.lineTo(p4.x,p4.y);
        
        path.close();
        
        return path;
    }
    
    @Override
    public void calculatePoint(){
        
        // The first point is marked as the path start, the middle two as line segments, and the
        // last as both end and closed.
        _count = 4;
        
        _points = new CGPoint[_count];
        _actions = new int[_count];
        
        CGRect content = this.frame();
        content.origin.x = 0;content.origin.y = 0;
        
        
        // Same points as onPath, each with its path action code
        CGPoint p1 = new CGPoint(content.origin);//Left-Top
        _points[0] = new CGPoint(p1);
        _actions[0] = CSScribble.POINTFIRST;
        
        CGPoint p2 = new CGPoint(content.origin); //Left-Bottom
        p2.x += content.size.width / 4;
        p2.y += content.size.height;
        _points[1] = new CGPoint(p2);
        _actions[1] = CSScribble.POINTLINE;
        
        CGPoint p3 = new CGPoint(content.origin); //Right-Bottom
        p3.x += content.size.width * 3 / 4;
        p3.y += content.size.height;
        _points[2] = new CGPoint(p3);
        _actions[2] = CSScribble.POINTLINE;
        
        CGPoint p4 = new CGPoint(content.origin); //Right-Top
        p4.x += content.size.width;
        _points[3] = new CGPoint(p4);
        _actions[3] = CSScribble.POINTLAST | CSScribble.POINTCLOSED;

    }
    
    
    
}
