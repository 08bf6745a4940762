/*
 * Plots time-stamped series as bars or lines in a Swing panel, with titles, Y labels, a gray chart
 * frame and an X axis strip drawn beneath. Once start is called, a background thread calls
 * fireTimer every runSleepTime ms; it recomputes the time span of all data into m_xAxis, slides
 * the visible window m_visibleXAxis forward, and repaints. paint renders through draw into an
 * off-screen image and then sends "Update" to the listener. drawSeries picks the Y range, and
 * getYAxisValueAt repeats that choice so that a Y band dragged with the mouse maps back to values.
 * The popup menu sets hour-wide zoom windows, the custom Y range or print requests, and the panel
 * prints itself as one page.
 */
package Plot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Serves as its own Runnable for the refresh loop, and as both Printable and Pageable with a
 * single page.
 */
public class Graph extends JPanel implements Runnable, Printable, Pageable {

	private static final long SECOND_MILLIS = 1000L;
	/**
	 * Millisecond lengths that turn the minute and hour choices into display spans.
	 */
	private static final long MINUTE_MILLIS = 60000L;
	private static final long HOUR_MILLIS = 3600000L;
	private static final long DAY_MILLIS = 86400000L;
	/** "Double buffer" - buffer to help draw more quickly, avoid using screen draws while drawing */
	private Image iDblBuf;
	/**
	 * Receives "Update" after every completed paint, and "Print Current" or "Print All" from the
	 * popup menu.
	 */
	private ActionListener m_listener;
	/**
	 * Title lines. The first is drawn at 18 pt and the rest at 14 pt. Each "var" in them is
	 * replaced in turn from vars.
	 */
	private Vector m_title = new Vector();
	private Vector m_subTitle = new Vector();
	/**
	 * PlotSeries in drawing order. A series' index shifts its bars right by bar width times that
	 * index.
	 */
	private Vector m_plots = new Vector();
	/**
	 * Full data span. fireTimer resets its min and max to the earliest and latest point times.
	 */
	private Axis m_xAxis = new Axis(System.currentTimeMillis(), System.currentTimeMillis(), 1000.0);
	private Axis m_yAxis = null;
	/**
	 * The time window actually drawn. It is the same object as m_xAxis after start or "Show All",
	 * and a clone after an hour zoom.
	 */
	private Axis m_visibleXAxis = null;
	/**
	 * When true, points older than the window end minus m_displayTime are invalidated instead of
	 * drawn, and pressing the mouse starts panning.
	 */
	private boolean m_zoomState = false;
	/**
	 * Set by start. Only then does the popup offer the zoom items.
	 */
	private boolean m_zoomable = false;
	/**
	 * Width of the visible window in ms. It is -1 until changeXScale, setDisplayTime or a zoom
	 * item sets it.
	 */
	private double m_displayTime = -1;
	private double m_initTime = 0;
	/**
	 * Latest point time found by fireTimer. It is Double.MIN_VALUE when there are no points.
	 */
	private double m_latestTime = -1;
	/**
	 * When negative, each series uses its own size as its number of X slots. Otherwise every
	 * series uses this count, and bar width is divided by this count times the series count.
	 */
	private int elements = -1;
	/**
	 * chartMax and chartMin replace the computed Y bounds when they are zero or more; -1 means
	 * unset.
	 */
	private int chartMax = -1;
	private int chartMin = -1;
	/**
	 * Bounds for the Y label step computed in getScaleFactor.
	 */
	private int maxScale = 25;
	private int minScale = 5;
	/** Graph x-axis gap between points to separate it from the next one */
	public int xGap = 10;
	public int maxBarWidth = 50;
	public int minBarWidth = 1;
	/**
	 * Start at the opposite extremes so that the first plotted value replaces them. drawSeries
	 * resets them on each draw.
	 */
	private double m_minimumValuePloted = Integer.MAX_VALUE;
	private double m_maximumValuePloted = Integer.MIN_VALUE;
	/**
	 * Reset to 0 on every mouse move, then set to the value of the highlighted line point.
	 */
	private double m_selectedValue = Integer.MIN_VALUE;
	/** Shift each series horizontally by its bar width times its index */
	public boolean seriesOffset = true;
	private boolean autoScale = true;
	private Thread thd;
	/**
	 * True while the run loop is active. stop clears it.
	 */
	public boolean started = false;
	private String[] vars;
	public static final int LEFT_MARGIN = 40;
	public static final int TOP_MARGIN = 10;
	public static final int RIGHT_MARGIN = 40;
	public static final int BOTTOM_MARGIN = 50;
	static int count;
	static long runTime;
	/**
	 * Pause between refreshes in run. A stop takes effect only after the current sleep ends.
	 */
	private long runSleepTime = 5000;
	private ViewData vd;
	private boolean running = false;
	/**
	 * Blocks a nested paint while the off-screen image is being drawn.
	 */
	private boolean painting = false;
	/**
	 * Static, so it is shared by every Graph instance. It holds the latest press or drag point.
	 */
	private static Point currentMousePos;
	/**
	 * Non-null while a pan press is held. fireTimer and formMouseMoved do nothing during that
	 * time.
	 */
	private Timer mouseDownTimer = null;
	/**
	 * Point of the last press. It anchors both panning and the Y band selection.
	 */
	private Point pt = null;
	/**
	 * Base tooltip HTML. Bar point text is spliced in before its "</html>", so the text must
	 * contain that tag.
	 */
	private String m_mouseOver = "";
	/**
	 * Static and shared by all graphs. It is emptied and rebuilt on every popup trigger.
	 */
	public static JPopupMenu popupMenu = new JPopupMenu();
	/**
	 * Created on the first draw from the panel size. Its y is recomputed on every draw to sit
	 * below the titles.
	 */
	private Rectangle chartArea = null;
	/**
	 * Armed by "Set Custom Y Scale". While it is set, dragging shows a shaded band, and the next
	 * plain release turns that band into the custom range.
	 */
	private boolean m_settingYScale = false;
	/** Whether the Y-axis range chosen by the user dragging the mouse is in use. */
	private boolean m_useCustomYScale = false;
	/** Custom Y-min scale in value, not pixels */
	private double m_customYScaleMin = 0.0;
	/** Custom Y-max scale in value, not pixels */
	private double m_customYScaleMax = 0.0;

	public Graph() {
		initComponents();
	}

	/**
	 * Graph title
	 * @param title
	 */
	public void addTitle(String title) {
		m_title.add(title);
	}

	public void addSeries(PlotSeries ps) {
		m_plots.addElement(ps);
	}

	/**
	 * The visible window defaults to this axis only the first time. Later calls leave an existing
	 * window in place.
	 */
	public void setXAxis(Axis axis) {
		m_xAxis = axis;

		if (m_visibleXAxis == null) {
			m_visibleXAxis = m_xAxis;
		}

		m_xAxis.setChartArea(chartArea);
	}

	public Axis getXAxis() {
		return m_xAxis;
	}

	/**
	 * Get the lowest data value seen during the last draw of the series.
	 */
	public double GetMinimumValuePloted() {
		return m_minimumValuePloted;
	}

	/**
	 * Get the highest data value seen during the last draw of the series.
	 */
	public double GetMaximumValuePloted() {
		return m_maximumValuePloted;
	}

	/**
	 * Returns the y value of the last point selected on the plot.
	 */
	public double GetSelectedValue() {
		return m_selectedValue;
	}

	public void setMouseOver(String s) {
		m_mouseOver = s;
	}

	/**
	 * Moves only the window start, leaving its end as it is. For example, end 10:00 with one hour
	 * gives a start of 09:00.
	 */
	public void setDisplayTime(double end, double display) {
		double start = end - display;
		m_displayTime = display;
		m_visibleXAxis.setMin(start);
	}

	public void setElements(int elements) {
		this.elements = elements;
	}

	public void setMax(int max) {
		this.chartMax = max;
	}

	public void setMin(int min) {
		this.chartMin = min;
	}

	public void setMaxScale(int max) {
		this.autoScale = false;
		this.maxScale = max;
	}

	public void setMinScale(int min) {
		this.autoScale = false;
		this.minScale = min;
	}

	/**
	 * Last off-screen image. It is null before the first paint.
	 */
	public Image getThumbnail() {
		return iDblBuf;
	}

	/**
	 * When the new span is wider than the current one, the full axis start falls back to
	 * m_initTime. For example, 30 minutes gives a span of 1,800,000 ms.
	 */
	public void changeXScale(int minutes) {
		if (minutes * MINUTE_MILLIS > m_displayTime) {
			m_xAxis.setMin(m_initTime);
		}

		m_displayTime = minutes * MINUTE_MILLIS;
		repaint();
	}

	public void setZoomState(boolean b) {
		this.m_zoomState = b;
	}

	public void setListener(ActionListener al) {
		this.m_listener = al;
	}

	public String[] getVars() {
		return vars;
	}

	public void setVars(String[] vars) {
		// Copies the array, so that later changes to the caller's array do not alter the titles.
		this.vars = vars.clone();
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// painting stays true only for the duration of this call.
		if (painting) {
			return;
		}
		painting = true;

		// A new image the size of the panel is made on every paint, so a resized panel gets a
		// matching buffer.
		iDblBuf = createImage(getSize().width, getSize().height);
		Graphics gDblBuf = iDblBuf.getGraphics();
		draw(gDblBuf);
		gDblBuf.dispose();
		g.drawImage(iDblBuf, 0, 0, null);
		if (m_listener != null) {
			m_listener.actionPerformed(new ActionEvent(this, 0, "Update"));
		}
		painting = false;
	}

	/**
	 * Shared by the screen buffer and by print. It is synchronized so that the two cannot draw at
	 * once.
	 */
	public synchronized void draw(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		int fontHeight = fm.getHeight();
		// Paints the panel background into the target first, which clears any earlier chart in the
		// buffer.
		super.paint(g);

		if (chartArea == null) {
			chartArea = new Rectangle(LEFT_MARGIN, TOP_MARGIN, getWidth() - LEFT_MARGIN - RIGHT_MARGIN,
			                          getHeight() - BOTTOM_MARGIN);
			m_xAxis.setChartArea(chartArea);
		}
		chartArea.y = TOP_MARGIN + 5;

		// varNum carries across all title lines. With titles "var vs var" and "var" and vars
		// {A,B,C}, they become "A vs B" and "C".
		int varNum = 0;

		for (int i = 0; i < m_title.size(); i++) {
			if (i == 0) {
				g.setFont(new Font("Arial", Font.PLAIN, 18));
			} else {
				g.setFont(new Font("Arial", Font.PLAIN, 14));
			}
			String s = m_title.elementAt(i).toString();

			if (vars != null) {
				while (s.indexOf("var") >= 0 && varNum < vars.length) {
					s = s.replaceFirst("var", vars[varNum++]);
				}
			}

			// Empty titles are skipped and take no vertical space.
			if ((s == null) || s.equals("")) {
				continue;
			}

			int titleWidth = g.getFontMetrics().stringWidth(s);
			g.drawString(s, getWidth() / 2 - titleWidth / 2, chartArea.y + fontHeight / 2);
			// Advances by the height of the font in use on entry, not the title font.
			chartArea.y += fm.getHeight() + 5;
		}
		// Restores the entry font for axis and label text.
		g.setFont(fm.getFont());

		// Graph box frame
		g.setColor(Color.GRAY);
		// The frame runs from below the titles down to the bottom margin.
		g.drawRect(LEFT_MARGIN,
		           chartArea.y, // top
		           getWidth() - LEFT_MARGIN - RIGHT_MARGIN,
		           getHeight() - BOTTOM_MARGIN - chartArea.y); // bottom

		// Until an X axis is set or start is called, only the titles and the frame are drawn.
		if (m_visibleXAxis == null) {
			return;
		}
		// The X axis strip sits under the chart box. It is BOTTOM_MARGIN tall and is placed once.
		if (m_visibleXAxis.getRect() == null) {
			m_visibleXAxis.setRect(
				new Rectangle(LEFT_MARGIN, getHeight() - BOTTOM_MARGIN, getWidth() - LEFT_MARGIN - RIGHT_MARGIN, BOTTOM_MARGIN));
		}
		m_visibleXAxis.draw(g);

		drawSeries(g);
		// Shades the band between the press point and the current drag point while a custom Y
		// range is being chosen.
		if (m_settingYScale) {
			g.setColor(new Color(128, 128, 128, 50));

			if (pt.y < currentMousePos.y) {
				g.fillRect(0, pt.y, getWidth(), ((currentMousePos.y - pt.y)));
			} else {
				g.fillRect(0, currentMousePos.y, getWidth(), (pt.y - currentMousePos.y));
			}
		}
	}

	public void start() {
		this.m_visibleXAxis = m_xAxis;
		m_xAxis.setAutoScale(true);
		m_xAxis.setScaleType(0);
		m_zoomable = true;
		// A min of -1 means no start has been set. The current time becomes both the axis start
		// and m_initTime.
		if (m_xAxis.getMin() == -1) {
			m_initTime = m_xAxis.setMin(System.currentTimeMillis());
		}
		this.thd = new Thread(this, "Graph Thread");
		this.thd.start();
	}

	public void stop() {
		started = false;
		running = false;
	}

	/**
	 * Repeats until stop clears running. An interrupt only cuts the sleep short.
	 */
	public void run() {
		started = true;
		running = true;

		while (running) {
			fireTimer();
			try {
				Thread.sleep(runSleepTime);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Skipped while a pan is in progress. It scans every point of every series for the earliest
	 * and latest times.
	 */
	private void fireTimer() {
		if (mouseDownTimer == null) {
			double start;
			double end;

			// Double.MIN_VALUE is the smallest positive double, so any positive time exceeds it.
			end = Double.MIN_VALUE;
			start = Double.MAX_VALUE;

			for (int i = 0; i < m_plots.size(); i++) {
				PlotSeries ps = (PlotSeries) m_plots.elementAt(i);

				for (int j = 0; j < ps.size(); j++) {
					PlotData pd = (PlotData) ps.elementAt(j);
					if (pd.getTime() < start) {
						start = pd.getTime();
					}
					if (pd.getTime() > end) {
						end = pd.getTime();
					}
				}
			}

			m_latestTime = end;

			// This must be compared before m_xAxis takes the new end. The window follows new data
			// only while the user has not panned back before the full axis end.
			if (m_xAxis.getMax() <= m_visibleXAxis.getMax()) {
				m_visibleXAxis.setMax(end);
				m_visibleXAxis.setMin(m_visibleXAxis.getMax() - m_displayTime);
			}

			// With no points, start stays MAX_VALUE and end stays MIN_VALUE, and both are written
			// to the full axis.
			this.m_xAxis.setMin(start);
			this.m_xAxis.setMax(end);

			repaint();
		}
	}

	private void initComponents() {
		this.addMouseListener(new MouseAdapter() {
			public void mouseExited(MouseEvent evt) {
				formMouseExited(evt);
			}

			public void mousePressed(MouseEvent evt) {
				formMousePressed(evt);
				// X11 reports the popup trigger on the press, other systems on the release.
				if (evt.isPopupTrigger()) {
					formMouseReleased(evt);
				}
			}

			public void mouseReleased(MouseEvent evt) {
				formMouseReleased(evt);
			}
		});
		this.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent evt) {
				formMouseDragged(evt);
			}

			public void mouseMoved(MouseEvent evt) {
				formMouseMoved(evt);
			}
		});

		setLayout(new BorderLayout());
	}

	/**
	 * Updates the position read by the pan timer and by the shaded band.
	 */
	private void formMouseDragged(MouseEvent evt) {
		currentMousePos = evt.getPoint();

		if (m_settingYScale) {
			repaint();
		}
	}

	/**
	 * While zoom is active, a Timer fires every 100 ms and pans by 250 ms per pixel of horizontal
	 * distance from the press point. For example, pressed at x=200 and dragged to x=220, dx is
	 * -5000, so the window end moves back 5 s per tick.
	 */
	private void formMousePressed(MouseEvent evt) {
		currentMousePos = pt = evt.getPoint();

		if ((mouseDownTimer == null) && (m_zoomState) && !m_settingYScale) {
			mouseDownTimer = new Timer(100, new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					long dx = (long) ((pt.getX() - currentMousePos.x) * 250);

					if (dx < 0) {
						m_visibleXAxis.setMax(m_visibleXAxis.getMax() - Math.abs(dx));
					} else if (dx > 0) {
						// Panning forward stops at the end of the full data span.
						if ((m_visibleXAxis.getMax() + Math.abs(dx)) > m_xAxis.getMax()) {
							m_visibleXAxis.setMax(m_xAxis.getMax());
						} else {
							m_visibleXAxis.setMax(m_visibleXAxis.getMax() + Math.abs(dx));
						}
					} else {
						return;
					}

					// setDisplayTime keeps the window width by moving its start to the new end
					// minus m_displayTime.
					m_zoomState = false;
					setDisplayTime(m_visibleXAxis.getMax(), m_displayTime);
					m_zoomState = true;

					SwingUtilities.invokeLater(
						new Runnable() {
							public void run() {
								repaint();
							}
						});
				}
			});
			mouseDownTimer.start();
		}
	}

	/**
	 * Any release ends a pan in progress.
	 */
	private void formMouseReleased(MouseEvent evt) {
		if (mouseDownTimer != null) {
			mouseDownTimer.stop();
			mouseDownTimer = null;
		}

		if (!evt.isPopupTrigger()) {
			if (m_settingYScale) {
				// getMin and getMax fill this array and give the last series' range for the step
				// size.
				PlotSeries[] ps = new PlotSeries[m_plots.size()];
				double min = getMin(ps);
				double max = getMax(ps);
				int scaleFactor = getScaleFactor(ps, min, max);

				// Screen y grows downward, so the lower point gives the min. The min rounds down
				// to the step and the max rounds up past it. With step 10, 23.4 becomes 20 and
				// 71.2 becomes 80.
				if (pt.y < currentMousePos.y) {
					m_customYScaleMin = getYAxisValueAt(currentMousePos.getLocation());
					m_customYScaleMin = m_customYScaleMin - (m_customYScaleMin % scaleFactor);
					m_customYScaleMax = getYAxisValueAt(pt.getLocation());
					m_customYScaleMax = (m_customYScaleMax - (m_customYScaleMax % scaleFactor)) + scaleFactor;
				} else {
					m_customYScaleMin = getYAxisValueAt(pt.getLocation());
					m_customYScaleMin = m_customYScaleMin - (m_customYScaleMin % scaleFactor);
					m_customYScaleMax = getYAxisValueAt(currentMousePos.getLocation());
					m_customYScaleMax = (m_customYScaleMax - (m_customYScaleMax % scaleFactor)) + scaleFactor;
				}

				m_useCustomYScale = true;
				m_settingYScale = false;
				repaint();
			}
		} else {
			// Captured so that the print requests name the component that raised the popup.
			final Object source = evt.getSource();

			// The shared menu is emptied so that items do not pile up across popups.
			if (popupMenu.getComponentCount() > 0) {
				popupMenu.removeAll();
			}

			JMenuItem menuZoomFactor1 = new JMenuItem("1 Hour");
			JMenuItem menuZoomFactor2 = new JMenuItem("2 Hours");
			JMenuItem menuZoomFactor4 = new JMenuItem("4 Hours");
			JMenuItem menuZoomFactor8 = new JMenuItem("8 Hours");
			JMenuItem menuZoomFactorAll = new JMenuItem("Show All");
			JMenuItem menuSetYScale = new JMenuItem("Set Custom Y Scale");
			JMenuItem menuClearYScale = new JMenuItem("Clear Custom Y Scale");
			JMenuItem menuPrint = new JMenuItem("Print Current Chart");
			JMenuItem menuPrintAll = new JMenuItem("Print All Charts");

			menuZoomFactor1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					m_zoomState = false;
					// Cloning keeps the full axis untouched, and the window ends at the full
					// span's end.
					m_visibleXAxis = (Axis) m_xAxis.clone();
					setDisplayTime(m_visibleXAxis.getMax(), HOUR_MILLIS);
					m_zoomState = true;

					SwingUtilities.invokeLater(
						new Runnable() {
							public void run() {
								repaint();
							}
						});
				}
			});

			menuZoomFactor2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					m_zoomState = false;
					m_visibleXAxis = (Axis) m_xAxis.clone();
					setDisplayTime(m_visibleXAxis.getMax(), 2 * HOUR_MILLIS);
					m_zoomState = true;

					SwingUtilities.invokeLater(
						new Runnable() {
							public void run() {
								repaint();
							}
						});
				}
			});

			menuZoomFactor4.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					m_zoomState = false;
					m_visibleXAxis = (Axis) m_xAxis.clone();
					setDisplayTime(m_visibleXAxis.getMax(), 4 * HOUR_MILLIS);
					m_zoomState = true;

					SwingUtilities.invokeLater(
						new Runnable() {
							public void run() {
								repaint();
							}
						});
				}
			});

			menuZoomFactor8.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					m_zoomState = false;
					m_visibleXAxis = (Axis) m_xAxis.clone();
					setDisplayTime(m_visibleXAxis.getMax(), 8 * HOUR_MILLIS);
					m_zoomState = true;

					SwingUtilities.invokeLater(
						new Runnable() {
							public void run() {
								repaint();
							}
						});
				}
			});

			menuZoomFactorAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					m_zoomState = false;
					// Shares the full axis object again and refreshes the ranges at once, without
					// waiting for the thread.
					m_visibleXAxis = m_xAxis;
					fireTimer();

					SwingUtilities.invokeLater(
						new Runnable() {
							public void run() {
								repaint();
							}
						});
				}
			});

			menuSetYScale.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					// Only arms selection. The range is taken from the next drag and release.
					m_settingYScale = true;
				}
			});

			menuClearYScale.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					m_useCustomYScale = false;
					repaint();
				}
			});

			menuPrint.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					// Printing is left to the listener, which receives the component that raised
					// the popup as the source.
					if (m_listener != null) {
						m_listener.actionPerformed(new ActionEvent(source, 0, "Print Current"));
					}
				}
			});

			menuPrintAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					if (m_listener != null) {
						m_listener.actionPerformed(new ActionEvent(source, 0, "Print All"));
					}
				}
			});

			// Zoom items appear only after start has made the graph zoomable.
			if (m_zoomable) {
				popupMenu.add(menuZoomFactor1);
				popupMenu.add(menuZoomFactor2);
				popupMenu.add(menuZoomFactor4);
				popupMenu.add(menuZoomFactor8);
				popupMenu.add(menuZoomFactorAll);
				popupMenu.addSeparator();
			}

			popupMenu.add(menuSetYScale);
			popupMenu.add(menuClearYScale);
			popupMenu.addSeparator();
			popupMenu.add(menuPrint);
			popupMenu.add(menuPrintAll);
			popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
		}
	}

	/**
	 * Finds the point nearest the pointer by pixel x across the series. A bar under the pointer
	 * gives its own tooltip, and the first LINE series reached shows the nearest point so far.
	 */
	private void formMouseMoved(MouseEvent evt) {
		int x = evt.getX();
		PlotData closestPlotDataPoint = null;
		m_selectedValue = 0;

		double closestPlotDataDeltaX = Integer.MAX_VALUE;

		if (mouseDownTimer == null) {
			for (int i = 0; i < m_plots.size(); i++) {
				PlotSeries ps = (PlotSeries) m_plots.elementAt(i);

				for (int j = 0; j < ps.size(); j++) {
					PlotData pd = (PlotData) ps.elementAt(j);
					double xPD = pd.getX();

					// Strict less-than, so on a tie the earlier point is kept.
					if (Math.abs(x - xPD) < closestPlotDataDeltaX) {
						closestPlotDataDeltaX = Math.abs(x - xPD);
						closestPlotDataPoint = pd;
					}

					// a point of a bar series under the pointer adds its own text
					if (pd.owner.type != PlotSeries.LINE) {
						if (pd.isOver(evt.getX(), evt.getY())) {
							if ((m_mouseOver != null) && !m_mouseOver.equals("")) {
								int pos = m_mouseOver.indexOf("</html>");
								String s = m_mouseOver.substring(0, pos) + pd.toString() + "</html>";
								setToolTipText(s);
								return;
							}
						}
					}
				}

				// For a line series, the closest point found so far is highlighted and shown as
				// date : value with two decimals. That point may belong to an earlier series.
				if (ps.type == PlotSeries.LINE) {
					if (closestPlotDataPoint != null) {
						// Repaints only when setHighlighted reports a change.
						if (closestPlotDataPoint.setHighlighted()) {
							repaint();
						}

						NumberFormat nf = NumberFormat.getInstance();
						nf.setMaximumFractionDigits(2);
						nf.setMinimumFractionDigits(2);
						m_selectedValue = closestPlotDataPoint.getDouble();

						String s = "<html>" + new Date((long) closestPlotDataPoint.getTime()).toString() + " : "
						           + nf.format(closestPlotDataPoint.getDouble()) + "</html>";
						setToolTipText(s);
						return;
					}
				}
			}

			// With no point matched, the base tooltip is shown.
			if ((m_mouseOver != null) && !m_mouseOver.equals("")) {
				setToolTipText(m_mouseOver);
			}
		}
	}

	/**
	 * Clears every series' highlight when the pointer leaves the panel.
	 */
	private void formMouseExited(MouseEvent evt) {
		PlotSeries ps = null;
		int plotsSize = m_plots.size();

		for (int i = 0; i < plotsSize; i++) {
			ps = (PlotSeries) m_plots.get(i);
			ps.clearHighlighted();
		}
		repaint();
	}

	public void doPrint() {
		PrinterJob pjob = PrinterJob.getPrinterJob();
		PageFormat pf = pjob.defaultPage();
		pjob.setPrintable(this, pf);
		// The same object serves as Printable and Pageable. A PrinterException, which is
		// printed, or a cancelled dialog prints nothing.
		pjob.setPageable(this);

		try {
			if (pjob.printDialog()) {
				pjob.print();
			}
		} catch (PrinterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Derives the Y-axis label step from the span of min/max, clamped to [minScale, maxScale].
	 */
	private int getScaleFactor(final PlotSeries[] ps, final double min, final double max) {
		int sf;
		// Halves the span, truncates it, and doubles it, which rounds it down to an even number.
		// Span 37 gives 36, which defaults clamp to 25. Span 7 gives 6, which stays within [5,25].
		sf = (int) (((max - min) / 2.0)) * 2;
		if (sf < minScale) {
			sf = minScale;
		} else if (sf > maxScale) {
			sf = maxScale;
		}
		return sf;
	}

	/**
	 * Fills ps with the plotted series and returns the minimum of the last series within the visible X range.
	 * @param ps
	 * @return
	 */
	private double getMin(final PlotSeries[] ps) {
		// With no series, this returns Double.MAX_VALUE. ps must hold at least m_plots.size()
		// entries.
		double min = Double.MAX_VALUE;
		for (int i = 0; i < m_plots.size(); i++) {
			ps[i] = (PlotSeries) m_plots.elementAt(i);
			min = ps[i].getMin(m_visibleXAxis.getMin(), m_visibleXAxis.getMax());
		}
		return min;
	}

	/**
	 * Fills ps with the plotted series and returns the maximum of the last series within the visible X range.
	 * @param ps
	 * @return
	 */
	private double getMax(final PlotSeries[] ps) {
		// With no series, this returns Double.MIN_VALUE.
		double max = Double.MIN_VALUE;
		for (int i = 0; i < m_plots.size(); i++) {
			ps[i] = (PlotSeries) m_plots.elementAt(i);
			max = ps[i].getMax(m_visibleXAxis.getMin(), m_visibleXAxis.getMax());
		}
		return max;
	}

	/**
	 * Draws the Y-axis labels, tick marks and grid lines on the left or right side of each series.
	 * @param g
	 * @param min
	 * @param max
	 * @param scaleFactor
	 * @param ps
	 */
	private void drawYaxisLabels(final Graphics g, final double min, final double max, final int scaleFactor, final PlotSeries[] ps) {
		// Vertical pixels per unit of value. With a height of 400, BOTTOM_MARGIN 50 and
		// chartArea.y 40, there are 310 px. Over 0 to 100, that is 3.1 px per unit.
		final double pixelsPerY = (double) (getHeight() - BOTTOM_MARGIN - chartArea.y) / (max - min);
		// Each series draws labels on its own side, so grid lines are drawn once per series.
		for (int j = 0; j < m_plots.size(); j++) {
			FontMetrics fm = g.getFontMetrics();
			final int fy = fm.getHeight();
			g.setColor(Color.BLACK);
			// Labels appear only where i is a multiple of the step, which holds when min is
			// aligned. Otherwise only short ticks are drawn.
			for (int i = (int) min; i <= (int) max; i += scaleFactor) {
				// Flips the axis so that min lands on the bottom edge of the chart box.
				int y1 = (int) (getHeight() - (((i - min) * pixelsPerY) + BOTTOM_MARGIN));
				//  grid line
				if (i % scaleFactor == 0 && i != min && i != max) {
					g.setColor(Color.lightGray);
					g.drawLine(LEFT_MARGIN, y1, getWidth() - RIGHT_MARGIN, y1);
					g.setColor(Color.black);
				}
				// label, or small tick mark
				switch (ps[j].yLabelSide) {
					case PlotSeries.Y_LABELS_LEFT:
						if (i % scaleFactor == 0) {
							g.drawString(String.valueOf(i),
							             5,
							             y1 + fy / 3);
						} else {
							g.drawLine(LEFT_MARGIN, y1, LEFT_MARGIN - 10, y1);
						}
						break;
					case PlotSeries.Y_LABELS_RIGHT:
						if (i % scaleFactor == 0) {
							g.drawString(String.valueOf(i),
							             getWidth() - RIGHT_MARGIN + 5,
							             y1 + fy / 3);
						} else {
							g.drawLine(getWidth() - RIGHT_MARGIN, y1, getWidth() - RIGHT_MARGIN + 10, y1);
						}
						break;
					default:
						;
						break;
				}
			}
		}
	}

	/**
	 * Given screen coordinate, return graph value.
	 * @param p Coordinate of a point.
	 * @return
	 */
	private double getYAxisValueAt(Point p) {
		final PlotSeries[] ps = new PlotSeries[m_plots.size()];
		double min = getMin(ps);
		double max = getMax(ps);

		if (m_useCustomYScale) {
			min = m_customYScaleMin;
			max = m_customYScaleMax;
		}

		// This repeats the range choice in drawSeries so that a screen point maps back to the
		// values it was drawn with. The computed range comes first, then chartMax/chartMin when
		// set, then the custom range over both, realigned to the step.
		int scaleFactor = getScaleFactor(ps, min, max);
		// With positive values, this aligns min down and max up past the next step. Min 23 and max
		// 71 give step 25, then 0 and 75.
		min = min - (Math.abs(min) % scaleFactor);
		max = max - (Math.abs(max) % scaleFactor) + scaleFactor;

		// Fixed bounds override the computed ones. A custom range then overrides both.
		if (chartMax >= 0) {
			max = chartMax;
		}
		if (chartMin >= 0) {
			min = chartMin;
		}

		if (m_useCustomYScale) {
			min = m_customYScaleMin;
			max = m_customYScaleMax;
		}

		// Realigns after the overrides. chartMax 80 with step 25 becomes 100.
		if ((min % scaleFactor) != 0) {
			min = min - (min % scaleFactor);
		}

		if ((max % scaleFactor) != 0) {
			max = max + ((scaleFactor - (max % scaleFactor)));
		}

		double chartHeight = getHeight() - BOTTOM_MARGIN - chartArea.y;
		// Fraction of the chart height measured from the bottom. With chartArea.y 40 and a height
		// of 310, y=195 gives 0.5, the middle of the range.
		double percentY = (chartHeight - (p.y - chartArea.y)) / chartHeight;
		return ((max - min) * percentY) + min;
	}

	/**
	 * Draw the main body of the chart data into the inner area of the panel.
	 *
	 * @param g
	 */
	private void drawSeries(final Graphics g) {
		PlotData pd = null;
		PlotSeries ps = null;
		PlotData prev_pd = null;
		int y1, dx, prev_dx;

		int chartWidth = getWidth() - LEFT_MARGIN - RIGHT_MARGIN;

		PlotSeries[] ps2 = new PlotSeries[m_plots.size()];
		double min = getMin(ps2);
		double max = getMax(ps2);

		if (m_useCustomYScale) {
			min = m_customYScaleMin;
			max = m_customYScaleMax;
		}

		// The step comes from the raw range, or from the custom range when one is set, before
		// alignment.
		int scaleFactor = getScaleFactor(ps2, min, max);
		min = min - (Math.abs(min) % scaleFactor);
		max = max - (Math.abs(max) % scaleFactor) + scaleFactor;

		if (chartMax >= 0) {
			max = chartMax;
		}
		if (chartMin >= 0) {
			min = chartMin;
		}

		if (m_useCustomYScale) {
			min = m_customYScaleMin;
			max = m_customYScaleMax;
		}

		if ((min % scaleFactor) != 0) {
			min = min - (min % scaleFactor);
		}

		if ((max % scaleFactor) != 0) {
			max = max + ((scaleFactor - (max % scaleFactor)));
		}

		final double pixelsPerY = (double) (getHeight() - BOTTOM_MARGIN - chartArea.y) / (max - min);

		drawYaxisLabels(g, min, max, scaleFactor, ps2);

		// The window end comes from the axis's adjusted max, while the end of the flat SQUARE tail
		// uses its raw max.
		final double viewMin = m_visibleXAxis.getMin();
		final double viewMax = m_visibleXAxis.getAdjustedMax();

		m_minimumValuePloted = Integer.MAX_VALUE;
		m_maximumValuePloted = Integer.MIN_VALUE;

		final int plotsSize = m_plots.size();
		for (int i = 0; i < plotsSize; i++) {
			prev_pd = null;
			prev_dx = 0;

			ps = (PlotSeries) m_plots.elementAt(i);

			if (ps.size() == 0) {
				continue;
			}

			int numberOfXItems = 0;

			if (elements < 0) {
				numberOfXItems = ps.size();
			} else {
				numberOfXItems = elements;
			}

			// The division is done in integers before widening. A chart 700 wide with 30 items
			// gives 23.0.
			double pixelsPerX = chartWidth / numberOfXItems;

			// For example, 700/30 - 10 = 13. With elements 10 and 2 series, it is 700/20 - 10 =
			// 25. The result is then clamped to the bar width bounds.
			int width = chartWidth / (elements < 0 ? ps.size() : (elements * m_plots.size())) - xGap;

			if (width > maxBarWidth) {
				width = maxBarWidth;
			}

			if (width < minBarWidth) {
				width = minBarWidth;
			}

			g.setColor(ps.color);

			int psSize = ps.size();
			// Each series is pointed at the current window.
			ps.xAxis = m_visibleXAxis;
			for (int j = 0; j < psSize; j++) {
				pd = (PlotData) ps.get(j);
				double time = pd.getTime();
				double relativeTime = pd.getRelativeTime();

				// The extremes cover every point, including those outside the window.
				if (pd.getDouble() > m_maximumValuePloted) {
					m_maximumValuePloted = pd.getDouble();
				}

				if (pd.getDouble() < m_minimumValuePloted) {
					m_minimumValuePloted = pd.getDouble();
				}

				// Old points are invalidated when zoomed, later points are skipped, and the rest
				// are positioned.
				if (m_zoomState && (relativeTime < (viewMax - m_displayTime))) {
					pd.invalidate();
				} else if (relativeTime > viewMax) {
					// beyond the visible range
				} else {
					double totalTime = viewMax - viewMin;
					int pixelOffset = pd.calculateX(viewMin, totalTime, pixelsPerX, chartWidth);
					dx = LEFT_MARGIN + pixelOffset + ((width * i));

					// Points before the window start are not drawn and are reported on standard
					// output.
					if (relativeTime >= viewMin) {
						int itemOffset = (width / 2);

						pd.draw(g, LEFT_MARGIN, getHeight() - BOTTOM_MARGIN, itemOffset, chartWidth,
						        getHeight() - BOTTOM_MARGIN - chartArea.y,
						        pixelsPerX, pixelsPerY, (seriesOffset ? (width * i) : 0), viewMin, totalTime, (int) min, width, prev_pd);
					} else {
						System.out.println("BAD DATA - Time " + new Date((long) time) + " Relative Time " + new Date((long) relativeTime));
					}

					prev_pd = pd;

					// A negative position is clamped to 0 for the start of the tail line.
					if (dx < 0) {
						prev_dx = 0;
					} else {
						prev_dx = dx;
					}
				}
			}

			// For a SQUARE series, the last value is extended as a flat line to the x of the current
			// wall-clock time.
			if (prev_pd != null && psSize > 1) {
				int ellapsed = (int) (System.currentTimeMillis() - m_visibleXAxis.getMin());
				dx = (int) ((double) ellapsed / (m_visibleXAxis.getMax() - m_visibleXAxis.getMin()) * (getWidth() - LEFT_MARGIN - RIGHT_MARGIN));

				// A value above max is drawn at the max so that the line stays inside the chart.
				y1 = (int) (getHeight() - (((prev_pd.getDouble() < max ? prev_pd.getDouble() : max) - min) * pixelsPerY + BOTTOM_MARGIN));

				switch (ps.type) {
					case PlotSeries.SQUARE:
						g.drawLine(prev_dx + LEFT_MARGIN, y1, dx + LEFT_MARGIN, y1);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Scales by width first and checks height only when the width fits. Imageable width 468 over a
	 * panel 700 wide gives about 0.669. The translate comes before the scale, so the offset is in
	 * page units.
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		Graphics2D g2d = (Graphics2D) graphics;
		double scale = 1;

		if (pageFormat.getImageableWidth() < getWidth()) {
			scale = pageFormat.getImageableWidth() / getWidth();
		} else if (pageFormat.getImageableHeight() < getHeight()) {
			scale = pageFormat.getImageableHeight() / getHeight();
		}

		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		g2d.scale(scale, scale);
		draw(g2d);

		// Every call reports a page, and getNumberOfPages limits the job to one.
		return Printable.PAGE_EXISTS;
	}

	public int getNumberOfPages() {
		return 1;
	}

	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		// The default page is returned for any index.
		PrinterJob pjob = PrinterJob.getPrinterJob();
		return pjob.defaultPage();
	}

	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		return this;
	}

	/**
	 * The fixed Y max, or -1 when unset.
	 */
	public int Max() {
		return chartMax;
	}

}
