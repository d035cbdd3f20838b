/*
 * Runs a multiple-choice quiz on a full-screen canvas, where each question shows a sign image, a
 * title and three options. It has untimed practice, a timed exam with a fixed number of questions,
 * an endless game whose time limit shrinks, and a startup sequence. The mode and phase fields
 * drive everything: a start method resets state and launches a loader thread, the loader's
 * callback starts a question, an answer or timeout moves to feedback, and a later callback starts
 * the next question or the end screen. Short-lived TaskThread objects do the clock ticks, point
 * counting, loading and fixed delays. The callbacks tickTimer, onPointsTick, onWorkerFinished and
 * onTransitionFinished act only when the calling thread is still the one stored in its field.
 * paint draws from the same shared fields, and the best game score is kept in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class DrivingCanvas extends FullCanvas {
    // Режимы построения экрана
    private final byte MODE_LOADING = 0;
    /**
     * MODE_PRACTICE has no clock and repeats a question after a wrong answer; MODE_EXAM and
     * MODE_GAME run a per-question clock and draw time bars.
     */
    private final byte MODE_PRACTICE = 1;
    private final byte MODE_EXAM = 2;
    private final byte MODE_GAME = 3;

    // Фазы работы
    private final byte PHASE_IDLE = 0;
    /**
     * SPLASH and LOGO occur only in MODE_LOADING, each held for one 1000 ms delay. A question
     * cycle runs WAITING, ANSWER, FEEDBACK, then ANSWER again or END.
     */
    private final byte PHASE_SPLASH = 1;
    private final byte PHASE_LOGO = 2;
    private final byte PHASE_WAITING = 3;
    private final byte PHASE_ANSWER = 4;
    private final byte PHASE_FEEDBACK = 5;
    private final byte PHASE_END = 6;

    // Результаты ответа
    private final byte ANSWER_CORRECT = 0;
    /**
     * ANSWER_CORRECT, ANSWER_WRONG and ANSWER_TIMEOUT also index answerCounts, so they must stay
     * 0, 1 and 2.
     */
    private final byte ANSWER_WRONG = 1;
    private final byte ANSWER_TIMEOUT = 2;
    private final byte SUBSTATE_DONE = 3;

    private final byte TRACK_LEFT = 0;
    private final byte TRACK_MID = 1;
    private final byte TRACK_RIGHT = 2;

    /**
     * Time allowed per question in ms. In MODE_GAME it shrinks by timeStepMs after each
     * answer.
     */
    private long timeLimit;
    /**
     * Milliseconds since startTime for the current question, refreshed by tickTimer on each 100 ms
     * tick; MODE_GAME turns the time still left into bonus points.
     */
    private long elapsed;
    /**
     * Number of exam questions; the exam ends once attemptCount reaches it.
     */
    private int maxAttempts;
    /**
     * Answers given so far in the current exam or game, timeouts included.
     */
    private int attemptCount;
    /**
     * Game score, raised step by step as onPointsTick moves pendingPoints into it.
     */
    private int score;
    /**
     * Highest finished game score, read from and written to the score record store.
     */
    private int bestScore;
    /**
     * Points earned by the last correct game answer that have not yet been added to score.
     */
    private int pendingPoints;

    /**
     * Amount moved on each points tick, one fifth of the award rounded down, so a countdown takes
     * five to nine ticks.
     */
    private int pointStep;

    /**
     * Moment the current question's clock started; tickTimer pushes it forward while the canvas is
     * hidden so that hidden time is not counted.
     */
    private long startTime;
    /**
     * Stamped by a loader thread as it begins; onWorkerFinished uses it to see how long feedback
     * has already been on screen.
     */
    private long loadStartTime;
    /**
     * Stamped by each delay thread as it begins its sleep.
     */
    private long transitionStartTime;
    /**
     * Keeps tick threads looping; cleared when an answer is recorded or state is reset.
     */
    private boolean running;
    /**
     * Keeps the points thread looping until onPointsTick finishes the countdown.
     */
    private boolean pointsPending;
    /**
     * Practice-only toggle that colours the correct option and scrolls to it.
     */
    private boolean showHints;
    /**
     * Set when the game that just ended beat bestScore; it selects the line shown on the game-over
     * screen.
     */
    private boolean newBestScore;
    /**
     * Together they select the branch taken by every callback, key handler and paint call. Writes
     * happen under the canvas lock, except those in loadResources, which runs on the loader
     * thread.
     */
    private byte mode, phase;
    /**
     * Result of the most recent answer, read by feedback painting and by the callbacks that choose
     * the next step.
     */
    private byte lastAnswer;
    /**
     * Counts per answer result, indexed by the ANSWER_ value.
     */
    private int[] answerCounts;
    /**
     * Slot 0 holds the question title; slots 1 to 3 hold the three options, matching correctIndex
     * 0 to 2.
     */
    private OptionPanel[] optionPanels;
    /**
     * Vertical shift of the content against panelTop: 0 shows the top, and viewHeight -
     * contentHeight shows the bottom when the content overflows.
     */
    private int scrollOffset;
    /**
     * Total height of the sign, the title and the three options with the gaps between them,
     * computed by loadQuestion.
     */
    private int contentHeight;
    /**
     * Question area geometry, computed by each mode-start load in loadResources; viewHeight is the
     * visible height starting at panelTop.
     */
    private int panelX;
    private int panelTop;
    private int panelWidth;
    private int viewHeight;

    private int screenWidth;
    private int screenHeight;

    /**
     * splashImage and logoImage are dropped once their phase is over; numbersImage is a strip of
     * option number cells; signImage belongs to the current question.
     */
    private Image splashImage, logoImage, numbersImage, signImage;
    /**
     * Indexed by sign number; empty slots are filled on first use by loadRoadSign.
     */
    private Image[] signImageCache;
    /**
     * Each field holds the one live thread for its job. Replacing or clearing a field disowns the
     * old thread, and its later callbacks then fail the identity check and do nothing.
     */
    private TaskThread tickThread, pointsThread, workerThread, transitionThread;
    private QuestionBank questionBank;
    private ProblemReader currentQuestion;
    /**
     * Order of question indices, shuffled by each mode-start load; next() supplies the following
     * question.
     */
    private IndexPermutation questionOrder;
    private Theme settings;
    private DrivingSchoolMidlet midlet;
    /**
     * Reused buffer for building sign image paths.
     */
    private StringBuffer textBuilder;
    /**
     * Receives showMenu(false) when startup ends and showMenu(true) from the two menu keys.
     */
    private Strings menuController;

    // Фоновый поток холста; вид задачи задаётся в подклассе
    private class TaskThread extends Thread {
        /**
         * The kind set by each anonymous subclass selects the job. 0 repeats tickTimer while
         * running is set. 1 repeats onPointsTick while pointsPending is set. 2 loads resources,
         * then reports to onWorkerFinished. 3 sleeps delay, then reports to onTransitionFinished.
         */
        public long delay;
        /**
         * The enclosing canvas, which every thread body passes to the static helpers and
         * callbacks.
         */
        protected final DrivingCanvas canvas = DrivingCanvas.this;
    }

    public DrivingCanvas(DrivingSchoolMidlet midlet) {
        // Screen size is captured once here, and every layout value is later derived from it.
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.midlet = midlet;
        this.settings = Theme.getInstance();
        this.menuController = new Strings(midlet, this);
    }

    public synchronized void restart() {
        // MODE_LOADING with PHASE_IDLE makes paint show the loading text and sends the loader into
        // the startup branch of loadResources.
        this.mode = MODE_LOADING;
        this.phase = PHASE_IDLE;

        // serviceRepaints forces the loading text onto the screen before the loader thread starts
        // its slow work.
        repaint();
        serviceRepaints();

        // The thread starts inside its initializer, before workerThread is assigned. Because this
        // method holds the lock, the thread's synchronized onWorkerFinished cannot check
        // workerThread until the assignment has happened.
        workerThread = new TaskThread() {
            private byte kind;

            {
                kind = 2;
                start();
            }

            public void run() {
                try {
                    switch (kind) {
                        case 0:
                            while (isRunning(canvas)) {
                                sleep(delay);
                                canvas.tickTimer();
                            }
                            break;

                        case 1:
                            while (isPointsPending(canvas)) {
                                sleep(delay);
                                runPendingPoints(canvas);
                            }
                            break;

                        case 2:
                            setLoadStartTime(canvas, System.currentTimeMillis());
                            canvas.loadResources();
                            canvas.onWorkerFinished();
                            break;

                        case 3:
                            setTransitionStartTime(canvas, System.currentTimeMillis());
                            sleep(delay);
                            canvas.onTransitionFinished();
                            break;
                    }
                } catch (InterruptedException e) {
                }
            }
        };
    }

    public synchronized void startPractice() {
        // resetState leaves workerThread untouched, so the check below still sees a load that is
        // in progress.
        resetState();

        mode = MODE_PRACTICE;
        phase = PHASE_IDLE;

        // A loader that is still running is reused rather than joined by a second one;
        // PHASE_WAITING makes its onWorkerFinished call start the first question.
        if (workerThread != null)
            phase = PHASE_WAITING;
        else {
            // Otherwise a new loader computes the practice layout, shuffles the order and loads
            // the first question before reporting back.
            workerThread = new TaskThread() {
                private byte kind;

                {
                    kind = 2;
                    start();
                }

                public void run() {
                    try {
                        switch (kind) {
                            case 0:
                                while (isRunning(canvas)) {
                                    sleep(delay);
                                    canvas.tickTimer();
                                }
                                break;

                            case 1:
                                while (isPointsPending(canvas)) {
                                    sleep(delay);
                                    runPendingPoints(canvas);
                                }
                                break;

                            case 2:
                                setLoadStartTime(canvas, System.currentTimeMillis());
                                canvas.loadResources();
                                canvas.onWorkerFinished();
                                break;

                            case 3:
                                setTransitionStartTime(canvas, System.currentTimeMillis());
                                sleep(delay);
                                canvas.onTransitionFinished();
                                break;
                        }
                    } catch (InterruptedException e) {
                    }
                }
            };
        }

        // The canvas is shown after the loader has been started; until the question starts, paint
        // shows the loading text because phase is IDLE or WAITING.
        Display.getDisplay(midlet).setCurrent(this);
        repaint();
    }

    /**
     * Timed mode with a fixed number of questions taken from settings.examQuestionCount.
     */
    public synchronized void startExam() {
        resetState();

        mode = MODE_EXAM;
        phase = PHASE_IDLE;

        // The same limit applies to every exam question; only the game shortens it.
        timeLimit = settings.examTimeMs;
        maxAttempts = settings.examQuestionCount;
        attemptCount = 0;
        // answerCounts exists only after the startup load started by restart, so an exam cannot
        // start before that load has run.
        answerCounts[ANSWER_CORRECT] = 0;
        answerCounts[ANSWER_WRONG] = 0;
        answerCounts[ANSWER_TIMEOUT] = 0;

        // As in startPractice, a loader that is already running is left to finish and start the
        // first question.
        if (workerThread != null)
            phase = PHASE_WAITING;
        else {
            workerThread = new TaskThread() {
                private byte kind;

                {
                    kind = 2;
                    start();
                }

                public void run() {
                    try {
                        switch (kind) {
                            case 0:
                                while (isRunning(canvas)) {
                                    sleep(delay);
                                    canvas.tickTimer();
                                }
                                break;

                            case 1:
                                while (isPointsPending(canvas)) {
                                    sleep(delay);
                                    runPendingPoints(canvas);
                                }
                                break;

                            case 2:
                                setLoadStartTime(canvas, System.currentTimeMillis());
                                canvas.loadResources();
                                canvas.onWorkerFinished();
                                break;

                            case 3:
                                setTransitionStartTime(canvas, System.currentTimeMillis());
                                sleep(delay);
                                canvas.onTransitionFinished();
                                break;
                        }
                    } catch (InterruptedException e) {
                    }
                }
            };
        }

        Display.getDisplay(midlet).setCurrent(this);
        repaint();
    }

    public synchronized void startGame() {
        resetState();

        mode = MODE_GAME;
        phase = PHASE_IDLE;

        // The game clock starts at maxTimeMs and is cut by timeStepMs after every answer.
        timeLimit = settings.maxTimeMs;
        attemptCount = 0;
        score = 0;
        newBestScore = false;

        // As in the other start methods, a running loader is reused and PHASE_WAITING makes it
        // start the first question.
        if (workerThread != null)
            phase = PHASE_WAITING;
        else {
            workerThread = new TaskThread() {
                private byte kind;

                {
                    kind = 2;
                    start();
                }

                public void run() {
                    try {
                        switch (kind) {
                            case 0:
                                while (isRunning(canvas)) {
                                    sleep(delay);
                                    canvas.tickTimer();
                                }
                                break;

                            case 1:
                                while (isPointsPending(canvas)) {
                                    sleep(delay);
                                    runPendingPoints(canvas);
                                }
                                break;

                            case 2:
                                setLoadStartTime(canvas, System.currentTimeMillis());
                                canvas.loadResources();
                                canvas.onWorkerFinished();
                                break;

                            case 3:
                                setTransitionStartTime(canvas, System.currentTimeMillis());
                                sleep(delay);
                                canvas.onTransitionFinished();
                                break;
                        }
                    } catch (InterruptedException e) {
                    }
                }
            };
        }

        Display.getDisplay(midlet).setCurrent(this);
        repaint();
    }

    public synchronized void tickTimer() {
        // Only the current tickThread, in a timed mode during PHASE_ANSWER, gets past this check;
        // a tick thread left from an earlier question can loop again once running is set, but its
        // ticks change nothing.
        if (Thread.currentThread() == tickThread && (mode == MODE_GAME || mode == MODE_EXAM) && phase == PHASE_ANSWER) {
            // While another screen covers the canvas, startTime moves forward by one tick each
            // time, so the paused time is not counted; three seconds hidden add 30 ticks of 100
            // ms.
            if (!isShown())
                startTime += tickThread.delay;
            else {
                elapsed = System.currentTimeMillis() - startTime;

                // A timeout is recorded through setAnswer just like a chosen option, under the
                // same lock.
                if (elapsed >= timeLimit)
                    setAnswer(ANSWER_TIMEOUT);
                else
                    repaint(panelX + panelWidth, 0, screenWidth - panelX - panelWidth, screenHeight);
            }
        }
    }

    private synchronized void onPointsTick() {
        // Runs every 100 ms on the points thread during game feedback, and acts only for the
        // current pointsThread.
        if (Thread.currentThread() == pointsThread && mode == MODE_GAME && phase == PHASE_FEEDBACK) {
            if (pendingPoints == 0) {
                // A zero balance with a loader still running keeps this thread ticking until the
                // load ends. Whichever of the two finishes last starts the next question, as
                // onWorkerFinished also checks pointsThread.
                if (workerThread == null) {
                    // Clearing pointsPending ends the points thread's loop after this call
                    // returns.
                    pointsPending = false;
                    pointsThread = null;

                    // After the countdown the run ends unless the answer was correct and time is
                    // still left. An ended run keeps its score as the best when it beats it.
                    if (lastAnswer == ANSWER_CORRECT && timeLimit > 0)
                        startQuestion(true);
                    else {
                        if (score > bestScore) {
                            bestScore = score;
                            saveBest();
                            newBestScore = true;
                        }

                        phase = PHASE_END;
                        repaint();
                    }
                }
            } else {
                // The step is capped by what is left. For example, 17 points with a step of 3 are
                // added as 3, 3, 3, 3, 3 and then 2.
                int step = pendingPoints > pointStep ? pointStep : pendingPoints;
                pendingPoints -= step;
                score += step;
                repaint();
            }
        }
    }

    /**
     * Runs on a loader thread without the canvas lock. Mode and phase choose one of three jobs:
     * the startup load, the layout and first question for a new mode, or the next question during
     * feedback. Any exception goes to showError.
     */
    public void loadResources() {
        try {
            if (mode == MODE_LOADING) {
                if (phase == PHASE_IDLE) {
                    // PHASE_WAITING is what onWorkerFinished expects in order to continue with the
                    // splash.
                    phase = PHASE_WAITING;

                    // These objects are needed later: answerCounts by startExam and setAnswer,
                    // textBuilder by loadRoadSign, and the panels by loadQuestion and paint.
                    questionBank = QuestionBank.getInstance();
                    questionOrder = new IndexPermutation(questionBank.getCount());
                    answerCounts = new int[3];
                    textBuilder = new StringBuffer(50);

                    splashImage = Image.createImage("/images/splash.png");
                    logoImage = Image.createImage("/images/logo.png");
                    numbersImage = Image.createImage("/images/numbers.png");

                    optionPanels = new OptionPanel[4];
                    // The title panel uses the large font and question colour; the three option
                    // panels share the option font and colour, which paint swaps for the hint
                    // colour on the correct one.
                    optionPanels[0] = new OptionPanel(settings.largeFont, settings.questionColor, 100);

                    for (int panelIndex = 1; panelIndex < 4; panelIndex++)
                        optionPanels[panelIndex] = new OptionPanel(settings.optionFont, settings.optionColor, 100);

                    // The sign cache exists only with cacheSignImages and has signCount slots, so
                    // sign indices must stay below signCount then.
                    if (settings.cacheSignImages)
                        signImageCache = new Image[settings.signCount];

                    // The stored best score is read only here, during the startup load.
                    loadBest();
                }
            } else if (phase == PHASE_IDLE) {
                // Marks the load as in progress; the start methods set the same phase when they
                // reuse a running loader.
                phase = PHASE_WAITING;

                panelX = settings.leftMargin;
                // The 5 is the height of the top scroll arrow strip drawn at topMargin.
                panelTop = settings.topMargin + 5 + settings.blockGap;
                panelWidth = screenWidth - settings.leftMargin - settings.rightMargin;
                // The 10 covers both 5 px arrow strips. For example, a 208 px screen with
                // topMargin 4, bottomMargin 4 and blockGap 2 gives 186.
                viewHeight = screenHeight - settings.topMargin - settings.bottomMargin - settings.blockGap * 2 - 10;

                // Timed modes leave room on the right for the time bar, and the exam also leaves
                // room for the answer bar beside it. A 176 px screen with margins of 2, barWidth 4
                // and barGap 2 gives 172, then 166 in a game and 160 in an exam.
                if (mode == MODE_GAME || mode == MODE_EXAM)
                    panelWidth -= settings.barWidth + settings.rightMargin;

                if (mode == MODE_EXAM)
                    panelWidth -= settings.barWidth + settings.barGap;

                // Each mode-start load reshuffles the order, and the first question follows at
                // once.
                questionOrder.shuffle();
                loadQuestion();
            } else if (phase == PHASE_FEEDBACK)
                loadQuestion();
        } catch (Exception e) {
            showError(e);
        }
    }

    public synchronized void onWorkerFinished() {
        // Only the current workerThread is heard. Clearing the field also tells onPointsTick and
        // the start methods that no load is running any more.
        if (Thread.currentThread() == workerThread) {
            workerThread = null;

            if (mode == MODE_LOADING) {
                if (phase == PHASE_WAITING) {
                    // Loading sequence: loading text, then the splash, then the logo,
                    // then the menu.
                    phase = PHASE_SPLASH;

                    // The splash stays up for the 1000 ms delay; onTransitionFinished then moves
                    // on to the logo.
                    transitionThread = new TaskThread() {
                        private byte kind;

                        {
                            kind = 3;
                            delay = 1000;
                            start();
                        }

                        public void run() {
                            try {
                                switch (kind) {
                                    case 0:
                                        while (isRunning(canvas)) {
                                            sleep(delay);
                                            canvas.tickTimer();
                                        }
                                        break;

                                    case 1:
                                        while (isPointsPending(canvas)) {
                                            sleep(delay);
                                            runPendingPoints(canvas);
                                        }
                                        break;

                                    case 2:
                                        setLoadStartTime(canvas, System.currentTimeMillis());
                                        canvas.loadResources();
                                        canvas.onWorkerFinished();
                                        break;

                                    case 3:
                                        setTransitionStartTime(canvas, System.currentTimeMillis());
                                        sleep(delay);
                                        canvas.onTransitionFinished();
                                        break;
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    };

                    repaint();
                }
            } else if (mode == MODE_PRACTICE) {
                // First practice question, after the mode-start load.
                if (phase == PHASE_WAITING)
                    startQuestion(true);
                else if (phase == PHASE_FEEDBACK) {
                    // loadStartTime was stamped when this loader began, right after the answer, so
                    // waited is roughly how long feedback has shown. A 300 ms load is followed by
                    // a full 1000 ms delay, so the question appears about 1.3 s after the answer.
                    long waited = System.currentTimeMillis() - loadStartTime;

                    // The load took more than 900 ms after entering feedback, so the question
                    // starts now. Otherwise a transition thread runs before startQuestion.
                    if (waited > 900)
                        startQuestion(true);
                    else {
                        transitionThread = new TaskThread() {
                            private byte kind;

                            {
                                kind = 3;
                                delay = 1000;
                                start();
                            }

                            public void run() {
                                try {
                                    switch (kind) {
                                        case 0:
                                            while (isRunning(canvas)) {
                                                sleep(delay);
                                                canvas.tickTimer();
                                            }
                                            break;

                                        case 1:
                                            while (isPointsPending(canvas)) {
                                                sleep(delay);
                                                runPendingPoints(canvas);
                                            }
                                            break;

                                        case 2:
                                            setLoadStartTime(canvas, System.currentTimeMillis());
                                            canvas.loadResources();
                                            canvas.onWorkerFinished();
                                            break;

                                        case 3:
                                            setTransitionStartTime(canvas, System.currentTimeMillis());
                                            sleep(delay);
                                            canvas.onTransitionFinished();
                                            break;
                                    }
                                } catch (InterruptedException e) {
                                }
                            }
                        };
                    }
                }
            } else if (mode == MODE_EXAM) {
                if (phase == PHASE_WAITING)
                    startQuestion(true);
                else if (phase == PHASE_FEEDBACK) {
                    // The exam uses the same rule as practice: a load over 900 ms starts the next
                    // question directly, and a shorter one is followed by a 1000 ms delay.
                    long waited = System.currentTimeMillis() - loadStartTime;

                    if (waited > 900)
                        startQuestion(true);
                    else {
                        transitionThread = new TaskThread() {
                            private byte kind;

                            {
                                kind = 3;
                                delay = 1000;
                                start();
                            }

                            public void run() {
                                try {
                                    switch (kind) {
                                        case 0:
                                            while (isRunning(canvas)) {
                                                sleep(delay);
                                                canvas.tickTimer();
                                            }
                                            break;

                                        case 1:
                                            while (isPointsPending(canvas)) {
                                                sleep(delay);
                                                runPendingPoints(canvas);
                                            }
                                            break;

                                        case 2:
                                            setLoadStartTime(canvas, System.currentTimeMillis());
                                            canvas.loadResources();
                                            canvas.onWorkerFinished();
                                            break;

                                        case 3:
                                            setTransitionStartTime(canvas, System.currentTimeMillis());
                                            sleep(delay);
                                            canvas.onTransitionFinished();
                                            break;
                                    }
                                } catch (InterruptedException e) {
                                }
                            }
                        };
                    }
                }
            } else if (mode == MODE_GAME) {
                // A game's next question starts here only if the points countdown has already
                // ended; otherwise onPointsTick starts it once the count reaches zero.
                if (phase == PHASE_WAITING)
                    startQuestion(true);
                else if (phase == PHASE_FEEDBACK && pointsThread == null)
                    startQuestion(true);
            }
        }
    }

    public synchronized void onTransitionFinished() {
        // Only the current transitionThread is heard, and the field is cleared first so that a new
        // delay can be stored in it.
        if (Thread.currentThread() == transitionThread) {
            transitionThread = null;

            if (mode == MODE_LOADING) {
                if (phase == PHASE_SPLASH) {
                    phase = PHASE_LOGO;
                    // The splash image is released once shown, and the logo follows after another
                    // 1000 ms.
                    splashImage = null;

                    transitionThread = new TaskThread() {
                        private byte kind;

                        {
                            kind = 3;
                            delay = 1000;
                            start();
                        }

                        public void run() {
                            try {
                                switch (kind) {
                                    case 0:
                                        while (isRunning(canvas)) {
                                            sleep(delay);
                                            canvas.tickTimer();
                                        }
                                        break;

                                    case 1:
                                        while (isPointsPending(canvas)) {
                                            sleep(delay);
                                            runPendingPoints(canvas);
                                        }
                                        break;

                                    case 2:
                                        setLoadStartTime(canvas, System.currentTimeMillis());
                                        canvas.loadResources();
                                        canvas.onWorkerFinished();
                                        break;

                                    case 3:
                                        setTransitionStartTime(canvas, System.currentTimeMillis());
                                        sleep(delay);
                                        canvas.onTransitionFinished();
                                        break;
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    };

                    repaint();
                } else if (phase == PHASE_LOGO) {
                    // Startup ends in PHASE_ANSWER with MODE_LOADING still set. paint shows that
                    // as a plain background and keyPressed ignores it; showMenu(false) is then
                    // called.
                    phase = PHASE_ANSWER;
                    logoImage = null;

                    menuController.showMenu(false);
                }
            } else if (mode == MODE_PRACTICE) {
                // Practice gets here after a wrong answer, or after a correct one whose load was
                // quick. A correct answer gets a fresh view of the newly loaded question, while a
                // wrong one brings back the same question with its scroll position and hints kept.
                if (phase == PHASE_FEEDBACK)
                    startQuestion(lastAnswer == ANSWER_CORRECT);
            } else if (mode == MODE_EXAM) {
                if (phase == PHASE_FEEDBACK) {
                    // attemptCount was raised in setAnswer, so reaching maxAttempts here means the
                    // last exam answer has had its delay and the results follow.
                    if (attemptCount < maxAttempts)
                        startQuestion(true);
                    else {
                        phase = PHASE_END;
                        repaint();
                    }
                }
            }
        }
    }

    /**
     * resetView false keeps the scroll position and hints for a repeated question. MODE_PRACTICE runs
     * without a timer.
     */
    private void startQuestion(boolean resetView) {
        phase = PHASE_ANSWER;

        if (resetView) {
            scrollOffset = 0;
            showHints = false;
        }

        // Timed modes restart the clock and start a new tick thread, and replacing tickThread
        // disowns any earlier one.
        if (mode != MODE_PRACTICE) {
            startTime = System.currentTimeMillis();
            elapsed = 0;
            running = true;

            tickThread = new TaskThread() {
                private byte kind;

                {
                    kind = 0;
                    delay = 100;
                    start();
                }

                public void run() {
                    try {
                        switch (kind) {
                            case 0:
                                while (isRunning(canvas)) {
                                    sleep(delay);
                                    canvas.tickTimer();
                                }
                                break;

                            case 1:
                                while (isPointsPending(canvas)) {
                                    sleep(delay);
                                    runPendingPoints(canvas);
                                }
                                break;

                            case 2:
                                setLoadStartTime(canvas, System.currentTimeMillis());
                                canvas.loadResources();
                                canvas.onWorkerFinished();
                                break;

                            case 3:
                                setTransitionStartTime(canvas, System.currentTimeMillis());
                                sleep(delay);
                                canvas.onTransitionFinished();
                                break;
                        }
                    } catch (InterruptedException e) {
                    }
                }
            };
        }

        repaint();
    }

    /**
     * keyPressed checks the phase without the lock, so it is checked again here: the tick thread
     * may have timed the question out in between.
     */
    private synchronized void selectChoice(int choice) {
        if (phase == PHASE_ANSWER)
            setAnswer(currentQuestion.correctIndex == choice ? ANSWER_CORRECT : ANSWER_WRONG);
    }

    private void setAnswer(byte answer) {
        // Called only from selectChoice and tickTimer, so it always runs with the lock held. It
        // records the result and starts whatever follows the feedback.
        if (mode == MODE_PRACTICE) {
            if (phase == PHASE_ANSWER) {
                phase = PHASE_FEEDBACK;
                lastAnswer = answer;

                // In practice only a correct answer loads a new question. A wrong one just waits
                // 1000 ms, after which onTransitionFinished shows the same question again.
                if (answer == ANSWER_CORRECT) {
                    workerThread = new TaskThread() {
                        private byte kind;

                        {
                            kind = 2;
                            start();
                        }

                        public void run() {
                            try {
                                switch (kind) {
                                    case 0:
                                        while (isRunning(canvas)) {
                                            sleep(delay);
                                            canvas.tickTimer();
                                        }
                                        break;

                                    case 1:
                                        while (isPointsPending(canvas)) {
                                            sleep(delay);
                                            runPendingPoints(canvas);
                                        }
                                        break;

                                    case 2:
                                        setLoadStartTime(canvas, System.currentTimeMillis());
                                        canvas.loadResources();
                                        canvas.onWorkerFinished();
                                        break;

                                    case 3:
                                        setTransitionStartTime(canvas, System.currentTimeMillis());
                                        sleep(delay);
                                        canvas.onTransitionFinished();
                                        break;
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    };
                } else {
                    transitionThread = new TaskThread() {
                        private byte kind;

                        {
                            kind = 3;
                            delay = 1000;
                            start();
                        }

                        public void run() {
                            try {
                                switch (kind) {
                                    case 0:
                                        while (isRunning(canvas)) {
                                            sleep(delay);
                                            canvas.tickTimer();
                                        }
                                        break;

                                    case 1:
                                        while (isPointsPending(canvas)) {
                                            sleep(delay);
                                            runPendingPoints(canvas);
                                        }
                                        break;

                                    case 2:
                                        setLoadStartTime(canvas, System.currentTimeMillis());
                                        canvas.loadResources();
                                        canvas.onWorkerFinished();
                                        break;

                                    case 3:
                                        setTransitionStartTime(canvas, System.currentTimeMillis());
                                        sleep(delay);
                                        canvas.onTransitionFinished();
                                        break;
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    };
                }

                repaint();
            }
        } else if (mode == MODE_EXAM) {
            if (phase == PHASE_ANSWER) {
                phase = PHASE_FEEDBACK;
                lastAnswer = answer;
                // The clock loop stops and the old tick thread is disowned before the result is
                // counted in answerCounts.
                running = false;
                tickThread = null;
                answerCounts[answer]++;

                // The last exam answer needs no load, only a 1000 ms delay before the results;
                // earlier answers load the next question, and onWorkerFinished decides whether a
                // delay follows.
                if (++attemptCount == maxAttempts) {
                    transitionThread = new TaskThread() {
                        private byte kind;

                        {
                            kind = 3;
                            delay = 1000;
                            start();
                        }

                        public void run() {
                            try {
                                switch (kind) {
                                    case 0:
                                        while (isRunning(canvas)) {
                                            sleep(delay);
                                            canvas.tickTimer();
                                        }
                                        break;

                                    case 1:
                                        while (isPointsPending(canvas)) {
                                            sleep(delay);
                                            runPendingPoints(canvas);
                                        }
                                        break;

                                    case 2:
                                        setLoadStartTime(canvas, System.currentTimeMillis());
                                        canvas.loadResources();
                                        canvas.onWorkerFinished();
                                        break;

                                    case 3:
                                        setTransitionStartTime(canvas, System.currentTimeMillis());
                                        sleep(delay);
                                        canvas.onTransitionFinished();
                                        break;
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    };
                } else {
                    workerThread = new TaskThread() {
                        private byte kind;

                        {
                            kind = 2;
                            start();
                        }

                        public void run() {
                            try {
                                switch (kind) {
                                    case 0:
                                        while (isRunning(canvas)) {
                                            sleep(delay);
                                            canvas.tickTimer();
                                        }
                                        break;

                                    case 1:
                                        while (isPointsPending(canvas)) {
                                            sleep(delay);
                                            runPendingPoints(canvas);
                                        }
                                        break;

                                    case 2:
                                        setLoadStartTime(canvas, System.currentTimeMillis());
                                        canvas.loadResources();
                                        canvas.onWorkerFinished();
                                        break;

                                    case 3:
                                        setTransitionStartTime(canvas, System.currentTimeMillis());
                                        sleep(delay);
                                        canvas.onTransitionFinished();
                                        break;
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    };
                }

                repaint();
            }
        } else if (mode == MODE_GAME) {
            // Unlike the other modes there is no phase check here. Both callers, selectChoice and
            // tickTimer, already require PHASE_ANSWER under the lock.
            phase = PHASE_FEEDBACK;
            lastAnswer = answer;
            running = false;
            tickThread = null;
            attemptCount++;

            if (answer == ANSWER_CORRECT) {
                // The award is 5 points plus one per full 500 ms left on the clock; a 10000 ms
                // limit answered after 4000 ms gives 5 + 12 = 17 points and a step of 3. Since the
                // award is at least 5, pointStep is at least 1 and the countdown always reaches
                // zero.
                pendingPoints = 5 + (int) Math.max(0, (timeLimit - elapsed) / 500);
                pointStep = pendingPoints / 5;

                // Each correct answer shortens the next question's limit by timeStepMs.
                timeLimit -= settings.timeStepMs;
                pointsPending = true;

                // The lock held here keeps onPointsTick from running before workerThread below is
                // set, so it cannot take a pending load for a finished one.
                pointsThread = new TaskThread() {
                    private byte kind;

                    {
                        kind = 1;
                        delay = 100;
                        start();
                    }

                    public void run() {
                        try {
                            switch (kind) {
                                case 0:
                                    while (isRunning(canvas)) {
                                        sleep(delay);
                                        canvas.tickTimer();
                                    }
                                    break;

                                case 1:
                                    while (isPointsPending(canvas)) {
                                        sleep(delay);
                                        runPendingPoints(canvas);
                                    }
                                    break;

                                case 2:
                                    setLoadStartTime(canvas, System.currentTimeMillis());
                                    canvas.loadResources();
                                    canvas.onWorkerFinished();
                                    break;

                                case 3:
                                    setTransitionStartTime(canvas, System.currentTimeMillis());
                                    sleep(delay);
                                    canvas.onTransitionFinished();
                                    break;
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                };

                // Once the reductions use up the limit there is no further question: no loader
                // starts, and onPointsTick ends the run after the countdown.
                if (timeLimit > 0) {
                    workerThread = new TaskThread() {
                        private byte kind;

                        {
                            kind = 2;
                            start();
                        }

                        public void run() {
                            try {
                                switch (kind) {
                                    case 0:
                                        while (isRunning(canvas)) {
                                            sleep(delay);
                                            canvas.tickTimer();
                                        }
                                        break;

                                    case 1:
                                        while (isPointsPending(canvas)) {
                                            sleep(delay);
                                            runPendingPoints(canvas);
                                        }
                                        break;

                                    case 2:
                                        setLoadStartTime(canvas, System.currentTimeMillis());
                                        canvas.loadResources();
                                        canvas.onWorkerFinished();
                                        break;

                                    case 3:
                                        setTransitionStartTime(canvas, System.currentTimeMillis());
                                        sleep(delay);
                                        canvas.onTransitionFinished();
                                        break;
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    };
                }
            } else {
                // A wrong answer or a timeout ends the run at once, with no countdown.
                timeLimit -= settings.timeStepMs;

                if (score > bestScore) {
                    bestScore = score;
                    saveBest();
                    newBestScore = true;
                }

                phase = PHASE_END;
            }

            repaint();
        }
    }

    private void loadQuestion() throws DataFormatException {
        // Takes the next index from the shuffled order and loads its sign; a sign that cannot be
        // loaded raises DataFormatException to loadResources.
        currentQuestion = questionBank.getQuestion(questionOrder.next());
        signImage = loadRoadSign(currentQuestion.signIndex);

        // Option text is narrowed by numberWidth + blockGap to leave room for the number column
        // drawn by drawOptionNumbers.
        int width = panelWidth - settings.numberWidth - settings.blockGap;
        optionPanels[0].setText(currentQuestion.title, panelWidth);
        optionPanels[1].setText(currentQuestion.answers[0], width);
        optionPanels[2].setText(currentQuestion.answers[1], width);
        optionPanels[3].setText(currentQuestion.answers[2], width);

        // Four gaps sit between the five blocks: sign, title and three options. paint,
        // scrollToAnswer and the LEFT and RIGHT keys use the same heights and gaps, so all of them
        // must change together.
        contentHeight = signImage.getHeight() + optionPanels[0].getHeight(0) + settings.blockGap * 4;

        for (int index = 1; index <= 3; index++)
            contentHeight += optionPanels[index].getHeight(settings.numberHeight);
    }

    private void scrollToAnswer() {
        // Only overflowing content scrolls. height is the correct option's offset from the content
        // top: the sign and title with their gaps, plus each option above it with its gap.
        if (contentHeight > viewHeight) {
            int height = signImage.getHeight() + optionPanels[0].getHeight(0) + settings.blockGap * 2;

            if (currentQuestion.correctIndex > 0)
                height += optionPanels[1].getHeight(settings.numberHeight) + settings.blockGap;

            if (currentQuestion.correctIndex > 1)
                height += optionPanels[2].getHeight(settings.numberHeight) + settings.blockGap;

            // The clamp keeps the content's bottom from rising above the view's. With
            // contentHeight 300, viewHeight 186 and height 150 this gives max(-150, -114) = -114.
            scrollOffset = Math.max(-height, viewHeight - contentHeight);
        }
    }

    public void keyPressed(int keyCode) {
        // Runs on the event thread without the lock, and ignores every key during the startup
        // sequence.
        if (mode != MODE_LOADING) {
            // Key codes -6 and -7 open the menu in any phase; all other keys act only while a
            // question is up.
            if (keyCode != -6 && keyCode != -7) {
                if (phase == PHASE_ANSWER) {
                    // Keys '1' to '3' choose an option by index. '0' toggles the hint, in
                    // MODE_PRACTICE only.
                    if (keyCode == KEY_NUM1)
                        selectChoice(0);
                    else if (keyCode == KEY_NUM2)
                        selectChoice(1);
                    else if (keyCode == KEY_NUM3)
                        selectChoice(2);
                    else if (keyCode == KEY_NUM0 && mode == MODE_PRACTICE) {
                        showHints = !showHints;

                        if (showHints)
                            scrollToAnswer();

                        repaint();
                    } else {
                        int gameAction = getGameAction(keyCode);

                        // UP and DOWN scroll by the title panel's scroll step, capped so that the
                        // offset stays between viewHeight - contentHeight and 0. At offset -10
                        // with a step of 16, UP moves by 10 to 0.
                        if (gameAction == UP) {
                            if (scrollOffset < 0) {
                                scrollOffset += Math.min(-scrollOffset, optionPanels[0].getScrollStep());
                                repaint();
                            }
                        } else if (gameAction == DOWN) {
                            if (scrollOffset + contentHeight > viewHeight) {
                                scrollOffset -= Math.min(scrollOffset + contentHeight - viewHeight, optionPanels[0].getScrollStep());
                                repaint();
                            }
                        } else if (gameAction == LEFT && viewHeight < contentHeight) {
                            int step = signImage.getHeight() + settings.blockGap;

                            // A view top inside the sign block, or exactly at the title's start,
                            // goes back to 0.
                            if (scrollOffset < 0 && scrollOffset + step >= 0) {
                                scrollOffset = 0;
                                repaint();
                            } else {
                                int pos = step;
                                int size = optionPanels[0].getHeight(0) + settings.blockGap;

                                // Otherwise the view top snaps back to the start of the block that
                                // holds it, with an exact block start counted in the block above,
                                // so each press steps back one block. With step 42 and a title
                                // block of 32, offset -50 lies in the title and becomes -42; the
                                // next press gives 0.
                                if (scrollOffset + pos >= 0 || scrollOffset + pos + size < 0) {
                                    for (int index = 1; index <= 3; index++) {
                                        pos += size;
                                        size = optionPanels[index].getHeight(settings.numberHeight) + settings.blockGap;

                                        if (scrollOffset + pos < 0 && scrollOffset + pos + size >= 0) {
                                            scrollOffset = -pos;
                                            repaint();
                                            return;
                                        }
                                    }

                                    // No block holds the view top, for example at offset 0, so
                                    // nothing changes.
                                    return;
                                }

                                scrollOffset = -pos;
                                repaint();
                            }
                        } else if (gameAction == RIGHT && viewHeight < contentHeight) {
                            int step = signImage.getHeight() + settings.blockGap;

                            // A view top in the sign block moves to the title's start, clamped so
                            // that the content's bottom stays in view.
                            if (scrollOffset <= 0 && scrollOffset + step > 0) {
                                scrollOffset = Math.max(-step, viewHeight - contentHeight);
                                repaint();
                            } else {
                                int pos = step;
                                int size = optionPanels[0].getHeight(0) + settings.blockGap;

                                // Otherwise the view moves to the start of the block after the one
                                // holding its top, again clamped to the last page. With step 42
                                // and a title block of 32, offset -42 becomes -74 when the content
                                // is tall enough.
                                if (scrollOffset + pos > 0 || scrollOffset + pos + size <= 0) {
                                    for (int index = 1; index <= 3; index++) {
                                        pos += size;
                                        size = optionPanels[index].getHeight(settings.numberHeight) + settings.blockGap;

                                        if (scrollOffset + pos <= 0 && scrollOffset + pos + size > 0) {
                                            scrollOffset = Math.max(-(pos + size), viewHeight - contentHeight);
                                            repaint();
                                            return;
                                        }
                                    }

                                    // When no block holds the view top, the offset stays as it is.
                                    return;
                                }

                                scrollOffset = Math.max(-(pos + size), viewHeight - contentHeight);
                                repaint();
                            }
                        }
                    }
                }
            } else
                menuController.showMenu(true);
        }
    }

    public void paint(Graphics graphics) {
        // Each call clears the whole screen, then draws one screen chosen mainly by phase; only
        // the splash and logo depend on mode.
        graphics.setColor(settings.backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Both IDLE and WAITING show the loading text. The anchors put the first line just above
        // the centre and the second just below.
        if (phase == PHASE_IDLE || phase == PHASE_WAITING) {
            graphics.setColor(settings.textColor);
            graphics.setFont(settings.textFont);
            graphics.drawString(settings.strings.loadingMessages[0], screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString(settings.strings.loadingMessages[1], screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (mode == MODE_LOADING) {
            if (phase == PHASE_SPLASH) {
                // The splash gets a black field behind it rather than the theme background.
                graphics.setColor(0x0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else if (phase == PHASE_LOGO) {
                graphics.setColor(0xFFFFFF);
                graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (phase == PHASE_ANSWER) {
            // tickTimer's partial repaints clip to the strip right of the panel; then the question
            // is skipped and only the bars below are redrawn.
            if (graphics.getClipX() < panelX + panelWidth) {
                // With hints on, the correct option gets hintColor; the others keep optionColor.
                optionPanels[1].setColor(currentQuestion.correctIndex == 0 && showHints ? settings.hintColor : settings.optionColor);
                optionPanels[2].setColor(currentQuestion.correctIndex == 1 && showHints ? settings.hintColor : settings.optionColor);
                optionPanels[3].setColor(currentQuestion.correctIndex == 2 && showHints ? settings.hintColor : settings.optionColor);

                // Each arrow lights only when there is more content in its direction.
                drawScrollArrow(graphics, settings.leftMargin, settings.topMargin, panelWidth, UP, scrollOffset < 0);
                drawScrollArrow(graphics, settings.leftMargin, screenHeight - settings.bottomMargin - 5, panelWidth, DOWN, scrollOffset + contentHeight > viewHeight);

                int signY = panelTop + scrollOffset;
                // The sign is centred in the panel, or left-aligned when it is wider than the
                // panel.
                int signX = panelX + Math.max(0, (panelWidth - signImage.getWidth()) / 2);

                // The sign is clipped to the part of the view it overlaps. clipBottomGap is the
                // larger of the space below the view and the space below the sign, so the clip
                // covers just the overlap. With panelTop 11, viewHeight 186, a 208 px screen,
                // signY -5 and a 40 px sign, the clip spans rows 11 to 34.
                if (signY < panelTop + viewHeight && signY + signImage.getHeight() > panelTop) {
                    int clipTop = Math.max(signY, panelTop);
                    int clipBottomGap = Math.max(screenHeight - panelTop - viewHeight, screenHeight - signY - signImage.getHeight());
                    graphics.setClip(panelX, clipTop, panelWidth, screenHeight - clipTop - clipBottomGap);
                    graphics.drawImage(signImage, signX, signY, Graphics.TOP | Graphics.LEFT);
                }

                // Options are indented by one number cell plus a gap, leaving the number column to
                // drawOptionNumbers.
                int spacing = settings.numberWidth + settings.blockGap;
                int optionY = scrollOffset + signImage.getHeight() + settings.blockGap;
                optionPanels[0].draw(graphics, panelX, panelTop, panelWidth, viewHeight, 0, optionY);
                int nextY = optionY + (optionPanels[0].getHeight(0) + settings.blockGap);

                for (int index = 1; index <= 3; index++) {
                    optionPanels[index].draw(graphics, panelX, panelTop, panelWidth, viewHeight, spacing, nextY);
                    nextY += optionPanels[index].getHeight(settings.numberHeight) + settings.blockGap;
                }

                // This y is the on-screen top of the first option: panel top, scroll, sign, title
                // and two gaps.
                drawOptionNumbers(graphics, panelTop + scrollOffset + signImage.getHeight() + optionPanels[0].getHeight(0) + settings.blockGap * 2);
            }

            // The clip is reset because the sign and number drawing narrowed it.
            graphics.setClip(0, 0, screenWidth, screenHeight);

            if (mode == MODE_EXAM || mode == MODE_GAME)
                drawProgress(graphics);
        } else if (phase == PHASE_FEEDBACK) {
            // During game feedback the running score counts up; the other modes show a label for
            // lastAnswer.
            if (mode == MODE_GAME)
                drawScoreBoard(graphics);
            else {
                graphics.setFont(settings.textFont);
                graphics.setColor(settings.textColor);

                switch (lastAnswer) {
                    case ANSWER_CORRECT:
                        graphics.drawString(settings.strings.correctAnswerLabel, screenWidth / 2, (screenHeight - settings.textFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;

                    case ANSWER_WRONG:
                        graphics.drawString(settings.strings.wrongAnswerLabel, screenWidth / 2, (screenHeight - settings.textFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;

                    case ANSWER_TIMEOUT:
                        graphics.drawString(settings.strings.timeUpLabel, screenWidth / 2, (screenHeight - settings.textFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                }
            }
        } else if (phase == PHASE_END) {
            if (mode == MODE_GAME)
                drawGameOver(graphics);
            else
                drawExamResults(graphics);
        }
    }

    private void drawOptionNumbers(Graphics graphics, int y) {
        // Each option's number cell is clipped to the view the same way as the sign, and y
        // advances by each option's height and gap, as in paint.
        for (int index = 1; index <= 3; index++) {
            if (y < panelTop + viewHeight && y + settings.numberHeight > panelTop) {
                int clipTop = Math.max(y, panelTop);
                int clipBottomGap = Math.max(screenHeight - panelTop - viewHeight, screenHeight - y - settings.numberHeight);
                graphics.setClip(panelX, clipTop, settings.numberWidth, screenHeight - clipTop - clipBottomGap);
                // numbersImage is shifted left by one numberWidth per index while the clip stays
                // one cell wide. The index-th cell of the strip lands in the clip.
                graphics.drawImage(numbersImage, panelX - settings.numberWidth * (index - 1), y, Graphics.TOP | Graphics.LEFT);
            }

            y += optionPanels[index].getHeight(settings.numberHeight) + settings.blockGap;
        }
    }

    /**
     * Fills a 5 px strip and, when active, draws a 1, 3, 5 px triangle pointing in direction, the
     * UP or DOWN game action.
     */
    private void drawScrollArrow(Graphics graphics, int x, int y, int width, int direction, boolean active) {
        // The strip is filled every time, so an inactive arrow simply disappears.
        graphics.setColor(settings.grayColor);
        graphics.fillRect(x, y, width, 5);

        if (active) {
            graphics.setColor(settings.lightColor);
            int arrowX = x + width / 2;

            // Rows y+1 to y+3 form the triangle, which widens away from its tip.
            if (direction == UP) {
                graphics.drawLine(arrowX, y + 1, arrowX, y + 1);
                arrowX--;
                graphics.drawLine(arrowX, y + 2, arrowX + 2, y + 2);
                arrowX--;
                graphics.drawLine(arrowX, y + 3, arrowX + 4, y + 3);
            } else if (direction == DOWN) {
                graphics.drawLine(arrowX, y + 3, arrowX, y + 3);
                arrowX--;
                graphics.drawLine(arrowX, y + 2, arrowX + 2, y + 2);
                arrowX--;
                graphics.drawLine(arrowX, y + 1, arrowX + 4, y + 1);
            }
        }
    }

    private void drawExamResults(Graphics graphics) {
        // Lines are placed in half-line steps of the bold font around the screen centre, as on the
        // other result screens.
        int halfLine = settings.boldFont.getHeight() / 2;

        graphics.setColor(settings.textColor);
        graphics.setFont(settings.textFont);
        graphics.drawString(settings.strings.testSuccessLabel, screenWidth / 2, screenHeight / 2 - halfLine * 4, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(settings.resultColor);
        graphics.setFont(settings.boldFont);
        // The percentage rounds down, so 7 of 9 gives 77; maxAttempts is the divisor and must be
        // above zero.
        graphics.drawString(settings.formatOne(settings.strings.resultFormats[0], answerCounts[ANSWER_CORRECT] * 100 / maxAttempts), screenWidth / 2, screenHeight / 2 - halfLine, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(settings.textColor);
        graphics.setFont(settings.textFont);
        graphics.drawString(settings.formatTwo(settings.strings.resultFormats[1], answerCounts[ANSWER_CORRECT], maxAttempts), screenWidth / 2, screenHeight / 2 + halfLine * 2, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawGameOver(Graphics graphics) {
        int halfLine = settings.boldFont.getHeight() / 2;

        graphics.setColor(settings.textColor);
        graphics.setFont(settings.textFont);
        graphics.drawString(settings.strings.gameOverLabel, screenWidth / 2, screenHeight / 2 - halfLine * 4, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(settings.resultColor);
        graphics.setFont(settings.boldFont);
        graphics.drawString(settings.formatOne(settings.strings.scoreFormat, score), screenWidth / 2, screenHeight / 2 - halfLine, Graphics.TOP | Graphics.HCENTER);

        // newBestScore picks between the new-record message and the stored best score.
        if (newBestScore) {
            graphics.setColor(settings.recordColor);
            graphics.drawString(settings.strings.newRecordMessage, screenWidth / 2, screenHeight / 2 + halfLine * 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.setColor(settings.textColor);
            graphics.setFont(settings.textFont);
            graphics.drawString(settings.formatOne(settings.strings.recordFormat, bestScore), screenWidth / 2, screenHeight / 2 + halfLine * 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawScoreBoard(Graphics graphics) {
        int halfLine = settings.boldFont.getHeight() / 2;

        graphics.setColor(settings.textColor);
        graphics.setFont(settings.textFont);
        graphics.drawString(settings.strings.runningScoreLabel, screenWidth / 2, screenHeight / 2 - halfLine * 4, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(settings.resultColor);
        graphics.setFont(settings.boldFont);
        // Repainted at every step of onPointsTick, so the number counts up during feedback.
        graphics.drawString(Integer.toString(score), screenWidth / 2, screenHeight / 2 - halfLine, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawProgressBar(Graphics graphics, int barHeight) {
        // The time bar is anchored at its bottom edge above the bottom margins, so it shrinks
        // downward from the top as barHeight falls.
        int barX = screenWidth - settings.rightMargin - settings.barWidth;
        int barY = screenHeight - settings.bottomMargin - settings.barBottomMargin - barHeight;
        graphics.setColor(settings.timeBarColor);
        graphics.fillRect(barX, barY, settings.barWidth, barHeight);
    }

    /**
     * totalHeight + barGap is split into maxAttempts segments, each trimmed by a barGap, so the
     * last bar ends exactly at totalHeight. With 100, 2 and 4 the
     * segments are 25, 25, 26 and 26.
     */
    private void drawAnswerBar(Graphics graphics, int totalHeight) {
        // The answer bar sits one barWidth plus barGap left of the time bar and runs down from
        // topMargin.
        int barX = screenWidth - settings.rightMargin - settings.barWidth * 2 - settings.barGap;
        int barY = settings.topMargin;
        int remaining = totalHeight + settings.barGap;

        for (int attempts = maxAttempts; attempts > 0; attempts--) {
            int segment = remaining / attempts;
            // The bottom attemptCount + 1 segments are lit, covering the answered questions and
            // the current one. With 4 questions and one answered, the bottom two are lit.
            boolean lit = attempts <= attemptCount + 1;

            graphics.setColor(settings.answerBarColors[lit ? 0 : 1]);
            graphics.fillRect(barX, barY, settings.barWidth, segment - settings.barGap);

            // Unlit segments also get an outline in the third colour.
            if (!lit) {
                graphics.setColor(settings.answerBarColors[2]);
                graphics.drawRect(barX, barY, settings.barWidth - 1, segment - settings.barGap - 1);
            }

            remaining -= segment;
            barY += segment;
        }
    }

    private void drawProgress(Graphics graphics) {
        // timeLimit is a divisor below, so it must be above zero whenever a timed question is
        // painted.
        int trackHeight = screenHeight - settings.topMargin - settings.bottomMargin - settings.barBottomMargin;
        // Scaling by 10000 keeps the fraction of the per-millisecond rate. A 190 px track, a 10000
        // ms limit and 2500 ms elapsed give (1900000 - 2500 * 190) / 10000 = 142.
        int filled = (int) Math.max(0, (trackHeight * 10000 - elapsed * (trackHeight * 10000 / timeLimit)) / 10000);

        // Only the exam draws the answer bar; both timed modes draw the time bar.
        if (mode == MODE_EXAM)
            drawAnswerBar(graphics, trackHeight);

        drawProgressBar(graphics, filled);
    }

    private Image loadRoadSign(int signIndex) throws DataFormatException {
        // Sign images are cached only with cacheSignImages; otherwise each question decodes its
        // image again.
        if (settings.cacheSignImages && signImageCache[signIndex] != null)
            return signImageCache[signIndex];

        // Paths are built in the shared buffer, so sign index 12 gives /images/roadsigns/12.png.
        textBuilder.setLength(0);
        textBuilder.append("/images/roadsigns/");
        textBuilder.append(signIndex);
        textBuilder.append(".png");

        try {
            Image image = Image.createImage(textBuilder.toString());

            if (settings.cacheSignImages)
                signImageCache[signIndex] = image;

            return image;
        } catch (IOException e) {
            // The failure becomes a DataFormatException carrying the cause's message, which
            // loadResources passes to showError.
            throw new DataFormatException("Cannot load roadsign: " + e.getMessage());
        }
    }

    private void loadBest() {
        bestScore = 0;

        try {
            // The store is opened without being created. A missing store, an unexpected record
            // count or a read error leaves bestScore at 0.
            RecordStore store = RecordStore.openRecordStore("score", false);

            if (store.getNumRecords() == 1) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                bestScore = in.readInt();
                in.close();
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void saveBest() {
        try {
            RecordStore store = RecordStore.openRecordStore("score", true);
            // bestScore is written as a four-byte big-endian int through DataOutputStream.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(4);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(bestScore);
            byte[] data = bytes.toByteArray();
            out.close();

            // In a new store the first record gets ID 1, which later saves and loadBest rely on.
            // Any failure here is swallowed, and the score is then simply not stored.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private synchronized void resetState() {
        // Stops the clock and points loops and disowns the tick, points and delay threads, so
        // their later callbacks do nothing. workerThread is kept, so a running load still reports
        // and the start methods reuse it.
        mode = MODE_LOADING;
        phase = PHASE_IDLE;
        running = false;
        pointsPending = false;
        tickThread = null;
        pointsThread = null;
        transitionThread = null;
    }

    private void showError(Exception e) {
        // Returns to the reset state before passing the error to the MIDlet.
        resetState();
        midlet.handleError(e);
    }

    /* static access helpers */
    static boolean isRunning(DrivingCanvas canvas) {
        // Read by tick threads before each sleep; clearing it ends their loop at the next check.
        return canvas.running;
    }

    static boolean isPointsPending(DrivingCanvas canvas) {
        // Read by the points thread before each sleep.
        return canvas.pointsPending;
    }

    static void runPendingPoints(DrivingCanvas canvas) {
        // Lets the points thread reach the private onPointsTick.
        canvas.onPointsTick();
    }

    static long setLoadStartTime(DrivingCanvas canvas, long time) {
        // Returns the value just stored.
        return canvas.loadStartTime = time;
    }

    static long setTransitionStartTime(DrivingCanvas canvas, long time) {
        return canvas.transitionStartTime = time;
    }
}
